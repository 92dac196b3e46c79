// A stand-in for the platform's IFormView.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	<T> T getService(Class<T> type);

	<T extends Control> T getControl(String key);

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void setVisible(Boolean visible, String... keys);

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer duration);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, Integer duration);

	void showErrorNotification(String message);

	void showMessage(String message);

	void showFieldTips(List<FieldTip> tips);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void sendFormAction(IFormView view);
}
