// A stand-in for the platform's ParameterModel.
package kd.bos.mvc.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/**
 * The model of a parameter form: the stored parameter of the show parameter's cloud/app, view type,
 * org and books (custom params paramcloudid, paramappid, viewtype, orgid, acctbookid, acctingbookid);
 * with neither cloud nor app it is the form's public parameter.
 */
public class ParameterModel extends FormDataModel implements IParameterModel {
	public ParameterModel(FormView view, MainEntityType type) {
		super(view, type);
	}

	@Override
	public void createNewData() {
		AppParam appParam;
		if (StringUtils.isBlank(getParamCloudId()) && StringUtils.isBlank(getParamAppId())) {
			appParam = new AppParam(getParamCloudId(), getParamAppId(), "0", 0L, 0L, 0L);
			appParam.setFormId(view.getEntityId());
		} else {
			appParam = new AppParam(getParamCloudId(), getParamAppId(), getViewType(), getOrgId(), getAcctBookId(), getAcctingBookId());
		}
		DynamicObject stored = new ParameterReaderServiceImpl().getSystemParameter(appParam);
		if (stored != null) {
			data = stored;
		} else {
			super.createNewData();
		}
	}

	public MainEntityType getMainEntityType() {
		return getDataEntityType();
	}

	private String param(String key) {
		FormShowParameter p = view.getFormShowParameter();
		Object v = p.getCustomParam(key);
		return v == null ? null : v.toString();
	}

	private long number(String key) {
		String v = param(key);
		return StringUtils.isBlank(v) ? 0L : Long.parseLong(v.trim());
	}

	@Override
	public Long getOrgId() {
		return number("orgid");
	}

	@Override
	public String getViewType() {
		return param("viewtype");
	}

	@Override
	public String getParamCloudId() {
		return param("paramcloudid");
	}

	@Override
	public String getParamAppId() {
		return param("paramappid");
	}

	@Override
	public long getAcctBookId() {
		return number("acctbookid");
	}

	@Override
	public long getAcctingBookId() {
		return number("acctingbookid");
	}
}
