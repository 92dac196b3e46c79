/*
 * When the gotoapp control is clicked, opens the bos_param_console form in a new main tab and
 * passes the textfield value as the switchToApp custom parameter. After new data is created, the
 * page cache records checkDataChanged as "true".
 */
package kd.bos.param.testplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestSwitchToCustomAppPlugin extends AbstractFormPlugin{
	@Override
	public void registerListener(EventObject e) {
		// Without this registration, click would never receive events from the gotoapp control.
		super.addClickListeners("gotoapp");
	}

	@Override
	public void click(EventObject evt) {
		if ("gotoapp".equals(((Control) evt.getSource()).getKey())){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_param_console");
			showParameter.setCustomParam("switchToApp", this.getModel().getValue("textfield"));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		getPageCache().put("checkDataChanged","true");
	}
}
