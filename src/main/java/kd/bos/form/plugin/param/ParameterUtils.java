/*
 * Reads organization-level system parameter records and turns them into per-organization maps or
 * ParamKey-to-ParamRow grids, and passes parameter-check messages between forms. Queries all go
 * through queryAllOrgParams. Messages travel through the shared "bos" app cache under keys
 * bos_param_console.<itemKey>.<id>. cacheCopyDisAppParamMsg and cacheDisAppParamMsg write them,
 * getDisAppParamMsg reads and deletes them, and showDisAppParamMsg displays the result. A write
 * must therefore come before the read that uses the same itemKey and id.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.param.dto.AppIdInfo;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.operate.BeforeCopyParamEventArgs;
import kd.bos.form.plugin.param.operate.IParamCopyOperatePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数工具类
 */
public class ParameterUtils {
	private static final Log logger = LogFactory.getLog(ParameterUtils.class);

	/**
	 * Loads the stored record of every listed organization for one view type and parameter id,
	 * keeping only rows whose account book and accounting book ids are both 0. Each row is copied
	 * into a detached object of a private four-property type, in the order FORGID, FDATA,
	 * FLOCKFIELDS, FPARAMCONFIG. The id column selected by the query is not copied. Callers read
	 * these properties by index, so the registration order below must not change.
	 */
	public static DynamicObjectCollection queryAllOrgParams(List<Long> orgs, String viewType, String paramId) {
		DynamicObjectType dt = new DynamicObjectType("tempObject");
		dt.registerSimpleProperty(new DynamicSimpleProperty("FORGID", Long.class, ""));
		dt.registerSimpleProperty(new DynamicSimpleProperty("FDATA", String.class, ""));
		dt.registerSimpleProperty(new DynamicSimpleProperty("FLOCKFIELDS", String.class, ""));
		dt.registerSimpleProperty(new DynamicSimpleProperty("FPARAMCONFIG", String.class, ""));
		DynamicObject tempObject = null;
		ORM orm = ORM.create();
		QFilter f1 = new QFilter("FVIEWTYPEID", "=", viewType);
		QFilter f2 = new QFilter("FPARAMID", "=", paramId);
		QFilter f3 = new QFilter("FACCTBOOKID", "=", 0);
		QFilter f4 = new QFilter("FORGID", "in", orgs);
		QFilter f5 = new QFilter("FACCTINGBOOKID", "=", 0);
		QFilter[] qf = new QFilter[] { f1, f2, f3, f4, f5 };
		DynamicObjectCollection dynamicObjectCollection = orm.query("bos_svc_sysparameter", "id,FORGID,FDATA,FLOCKFIELDS,FPARAMCONFIG", qf);
		// When no row matches, the returned collection is empty, never null.
		DynamicObjectCollection newDoc = new DynamicObjectCollection(dt,null);
		for (DynamicObject d : dynamicObjectCollection) {
			tempObject = new DynamicObject(dt);
			tempObject.set("FORGID", d.get("FORGID"));
			tempObject.set("FDATA", d.get("FDATA"));
			tempObject.set("FLOCKFIELDS", d.get("FLOCKFIELDS"));
			tempObject.set("FPARAMCONFIG", d.get("FPARAMCONFIG"));
			newDoc.add(tempObject);
		}
		return newDoc;
	}

	// 从数据库取值
	public static List<Map<String, Object>> getOrgDataFromDB(String formId, List<Long> orgIds, String viewType,
			String subSystem) {
		// The subSystem argument serves as the parameter id filter of the query.
		DynamicObjectCollection collection = queryAllOrgParams(orgIds,viewType,subSystem);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		for (DynamicObject object : collection) {
			map = new HashMap<>();
			// Indexes 0, 1 and 2 are FORGID, FDATA and FLOCKFIELDS as registered in
			// queryAllOrgParams. FDATA JSON becomes a data entity of formId, while the lock field
			// string is passed through unchanged.
			map.put("orgId", object.get(0));
			map.put("data",
					kd.bos.param.ParameterUtils.serializeToDataEntity(object.get(1).toString(),formId));
			map.put("lockfields", object.get(2));
			list.add(map);
		}
		return list;
	}

	/**
	 * The formatted per-organization maps and the form's parameter item list are combined by
	 * ParamConvert into one map keyed by ParamKey. Null values are replaced with empty strings, so
	 * callers never read a null row value.
	 */
	public static Map<ParamKey, ParamRow> getOrgParamRows(String formId, String viewType, String paramId,
			List<Long> orgIds) {
		List<Map<String, Object>> list = getFormatOrgDataFromDB(formId, orgIds, viewType, paramId);
		List<String> paramItems = ParamConvert.getParamItems(formId);
		Map<ParamKey, ParamRow> rows = ParamConvert.getParamFormatRows(list, paramItems);
		for (Map.Entry<ParamKey, ParamRow> row : rows.entrySet()) {
			ParamRow paramRow = row.getValue();
			if (paramRow.getValue() == null) {
				paramRow.setValue("");
			}
		}
		return rows;
	}

	/**
	 * A blank viewType is looked up as id 0. A non-numeric one makes Long.parseLong throw
	 * NumberFormatException. An id with no bos_org_biz record returns an empty string. For
	 * example, "10" loads the record with id 10 and returns its fname text.
	 */
	public static String getViewTypeName(String viewType) {
		Long id = StringUtils.isBlank(viewType) ? 0 : Long.parseLong(viewType);
		QFilter f1 = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] { f1 };
		DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("bos_org_biz", "id, fnumber, ffieldname, fname",
				filters, "id");
		if (dynamicObject == null || dynamicObject.length == 0) {
			return "";
		}
		return dynamicObject[0].getLocaleString("fname").toString();
	}

	private static List<Map<String, Object>> getFormatOrgDataFromDB(String formId, List<Long> orgIds, String viewType,
			String paramId) {
		DynamicObjectCollection collection = queryAllOrgParams(orgIds, viewType, paramId);
		return ParameterHelper.getOrgsFormatParams(collection, formId);
	}

	/**
	 * Makes the parameter page run its customEvent action remotely. A single batchInvokeAction
	 * call on the FormService of the app's service app is addressed to formView's page id. Its
	 * args are the validation JSON, the fixed event name APPCACHE_PARAM_VALID, and an item
	 * identifying the app.
	 */
	public static void dispatchCustomEvent(IFormView formView, String paramPageId, AppParamValidInfo validInfo,
			AppIdInfo appIdInfo) {
		IFormView childView = formView.getViewNoPlugin(paramPageId);
		// The target app comes from either the app id info or the child view, so with neither the
		// call is skipped.
		if (childView == null && appIdInfo == null) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("methodName", "customEvent");
		List<Object> args = new ArrayList<Object>(3);
		String jsonParam = SerializationUtils.toJsonString(validInfo);
		args.add(jsonParam);
		args.add("APPCACHE_PARAM_VALID");
		String appIdJson;
		String appId;
		// An explicit AppIdInfo wins: its JSON is the third argument and its app id selects the
		// service. Otherwise the page id is sent and the app id comes from the child view, which
		// the check above guarantees is non-null here.
		if (appIdInfo != null) {
			appIdJson = SerializationUtils.toJsonString(appIdInfo);
			args.add(appIdJson);
			appId = appIdInfo.getAppId();
		} else {
			args.add(paramPageId);
			appId = childView.getFormShowParameter().getServiceAppId();
		}
		params.put("args", args);
		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>(1);
		paramsList.add(params);
		String paramsStr = SerializationUtils.toJsonString(paramsList);
		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		DispatchService service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
		service.invoke("kd.bos.service.ServiceFactory", "FormService", "batchInvokeAction",
				new Object[] { formView.getPageId(), paramsStr });
	}

	/**
	 * Lets the copy plugins of the app's parameter form veto a copy. Each IParamCopyOperatePlugin
	 * receives the copied object from appValidJson. When one cancels with a non-blank message,
	 * that message is cached under bos_param_console.<itemKey>.<appId>, and a later cancelling
	 * plugin overwrites it. Any exception is only logged, so callers never see a failure.
	 */
	public static void cacheCopyDisAppParamMsg(String itemKey, String appIdJson, String appValidJson) {
		try {
			AppIdInfo appIdInfo = SerializationUtils.fromJsonString(appIdJson, AppIdInfo.class);
			String formId = queryAppFormId(appIdInfo.getAppFid());
			FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
			List<IFormPlugin> plugins = formConfig.createPlugin(FormConfig.class, formId);
			for (IFormPlugin plugin : plugins) {
				if (!(plugin instanceof IParamCopyOperatePlugin)) {
					continue;
				}
				IParamCopyOperatePlugin paramPlugin = (IParamCopyOperatePlugin)plugin;
				BeforeCopyParamEventArgs args = new BeforeCopyParamEventArgs();
				// Parsed anew for each plugin, so every plugin gets a freshly built validation
				// object.
				AppParamValidInfo validInfo = SerializationUtils.fromJsonString(appValidJson,
						AppParamValidInfo.class);
				args.setParamCopyDyObject(validInfo.getParamCopyDyObject());
				paramPlugin.beforeCopyParamOperation(args);
				if (args.isCancel() && StringUtils.isNotBlank(args.getCancelMessage())) {
					String cacheKey = "bos_param_console." + itemKey + "." + appIdInfo.getAppId();
					AppCache.get("bos").put(cacheKey, args.getCancelMessage());
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns FFORMID of the first parameter console row whose FAPPID equals appFid, or an empty
	 * string when none matches.
	 */
	private static String queryAppFormId(String appFid) {
		String sql = "SELECT FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FCLOUDID = ' ' AND FAPPID = ?";
		DynamicObjectCollection collection = SingleORM.query(null, sql, new Object[] { appFid });
		if (collection.size() > 0) {
			return collection.get(0).getString("FFORMID");
		}
		return "";
	}

	/**
	 * Each cached message is removed on read, so it is returned at most once. JSON of an
	 * AppParamMsgTip is restored as is, while text that fails to parse falls back to a Warning tip
	 * holding the raw text. Returns null when nothing non-blank was cached.
	 */
	public static AppParamMsgTip getDisAppParamMsg(String paramId, String itemKey) {
		String cacheKey = "bos_param_console." + itemKey + "." + paramId;
		IAppCache appCache = AppCache.get("bos");
		String customEventResultStr = appCache.get(cacheKey, String.class);
		appCache.remove(cacheKey);
		if (StringUtils.isNotBlank(customEventResultStr)) {
			AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Warning, customEventResultStr, null, null);
			try {
				appParamMsgTip = SerializationUtils.fromJsonString(customEventResultStr,
						AppParamMsgTip.class);
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}
			return appParamMsgTip;
		}
		return null;
	}

	/**
	 * Success and warning tips are shown with their duration and errors without one. Any other
	 * type shows nothing.
	 */
	public static void showDisAppParamMsg(IFormView formView, AppParamMsgTip appParamMsgTip) {
		if (appParamMsgTip.getMessageType() == AppParamMsgTip.MessageType.Success) {
			formView.showSuccessNotification(appParamMsgTip.getMessage(), appParamMsgTip.getDuration());
			return;
		}
		if (appParamMsgTip.getMessageType() == AppParamMsgTip.MessageType.Warning) {
			formView.showTipNotification(appParamMsgTip.getMessage(), appParamMsgTip.getDuration());
			return;
		}
		if (appParamMsgTip.getMessageType() == AppParamMsgTip.MessageType.Error) {
			formView.showErrorNotification(appParamMsgTip.getMessage());
		}
	}

	/**
	 * Runs the donothing operation on the parameter page with appValidJson in the paramValid
	 * option, so that page's operation plugins can validate it. On failure, the operation message
	 * is cached under bos_param_console.<itemKey>.<paramPageId>. Exceptions are logged and
	 * swallowed.
	 */
	public static void cacheDisAppParamMsg(IFormView formView, String appValidJson, String paramPageId, String itemKey) {
		try {
			IFormView parameterView = formView.getView(paramPageId);
			OperateOption option = OperateOption.create();
			option.setVariableValue("paramValid", appValidJson);
			OperationResult result = parameterView.invokeOperation("donothing", option);
			if (!result.isSuccess()) {
				String cacheKey = "bos_param_console." + itemKey + "." + paramPageId;
				AppCache.get("bos").put(cacheKey, result.getMessage());
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
