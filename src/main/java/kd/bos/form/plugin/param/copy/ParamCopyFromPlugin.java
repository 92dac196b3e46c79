/*
 * Drives a parameter copy form. The user picks a source organization, target organizations, the
 * apps to copy and a scope, where "0" copies all parameters and "1" copies only the rows in the
 * parameter detail entry. The add-parameter button opens a modal selection form, seeded with app
 * info and checked node ids from the page cache. Its closed callback writes the returned JSON back
 * to the cache and rebuilds the detail entry with values read from the source organization. Before
 * save, each app gets a custom event carrying the copy data, and the message cached by customEvent
 * can cancel the save. After save, ParamCopyUtil copies directly or a progress form opens once
 * targets times apps reaches getLimitCount.
 */
package kd.bos.form.plugin.param.copy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.ParameterUtils;
import kd.bos.form.plugin.param.dto.AppIdInfo;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.dto.ParamCopyDyObject;
import kd.bos.form.plugin.param.dto.ParamDetailDyObject;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 参数复制界面
 */
public class ParamCopyFromPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Resource project name passed to every ResManager.loadKDString call for the notification
	 * texts.
	 */
	private static final String PROJECT_NAME = "bos-parameter";
	private static final String APPID_PARAMID_KEY = "APPID_PARAMID_KEY";
	private static final String APPID_FORMID_KEY = "APPID_FORMID_KEY";
	/**
	 * Model field holding the copy scope: "1" means chosen parameters only, "0" means all
	 * parameters; other values make buildParamCopyDyObj return null.
	 */
	private static final String SCOPE_KEY = "paramscope";
	private static final String SOURCE_ORG = "sourceorg";
	private static final String COPY_APP = "copyapp";
	private static final String BT_ADD_PARAM = "addparam";
	private static final String PARAM_ENTRY = "paramdetail";
	/**
	 * Package-visible cache and custom-param key; the selection form returns its updated app info
	 * list under this same key in its return data map.
	 */
	static final String APP_PARAM_INFO_LIST_KEY = "APP_PARAM_INFO_LIST_KEY";

	/**
	 * One reader instance shared by all plugin instances, used only by getParamDataMap to read the
	 * source organization's system parameters.
	 */
	private static final ParameterReaderServiceImpl readerService = new ParameterReaderServiceImpl();

	private static final Log logger = LogFactory.getLog(ParamCopyFromPlugin.class);

	/**
	 * Operation key under which validation messages are cached by customEvent and read back by
	 * beforeItemClick.
	 */
	private static final String BT_PARAM_COPY = "paramcopy";

	/**
	 * Listens on both toolbars so itemClick and beforeItemClick see their buttons, and on the
	 * copyapp field so beforeF7Select can narrow the app list.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain");
		this.addItemClickListeners("advcontoolbarap");

		BasedataEdit edit = this.getControl(COPY_APP);
		edit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 取消关闭时的数据变化提示框弹出
		e.setCheckDataChange(false);
	}

	/**
	 * Only the add-parameter callback is handled; a null return map leaves the page cache and
	 * entry untouched.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if (BT_ADD_PARAM.equals(actionId)) {
			Map<String, String> returnData = (Map) event.getReturnData();
            if ( returnData == null ) {
				return;
			}
            //更新缓存table
            String appInfosJson = returnData.get(APP_PARAM_INFO_LIST_KEY);
            this.getPageCache().put(APP_PARAM_INFO_LIST_KEY, appInfosJson);
			//更新缓存树形chekbox选择id
            String checkNodesJson = returnData.get("CHECK_NODES_KEY");
            this.getPageCache().put("CHECK_NODES_KEY", checkNodesJson);
            //更新参数详情分录


			Map<String, Map<String, Object>> paramDataMap = getParamDataMap();


            // The selected parameters come back as a JSON list; the entry is replaced wholesale,
            // not merged, so rows follow this list's order and seq restarts at 1.
            String checkFieldJson = returnData.get("CHECK_FIELD_KEY");
            List<ParamInfo> paramInfoList = SerializationUtils.fromJsonStringToList(checkFieldJson, ParamInfo.class);
            // Refreshes the model cache right after deletion so the batch insert below starts from
            // an empty entry.
            this.getModel().deleteEntryData(PARAM_ENTRY);
            this.getModel().updateCache();
            TableValueSetter tableValueSetter = new TableValueSetter();
            tableValueSetter.addField("id");
            tableValueSetter.addField("seq");
            tableValueSetter.addField("paramname");
            tableValueSetter.addField("paramvalue");
            tableValueSetter.addField("paramid");
            tableValueSetter.addField("paramfieldkey");
            tableValueSetter.addField("paramfieldapp");
            int index = 1;
            for (ParamInfo paramInfo : paramInfoList) {
            	Map<String, Object> dataMap = paramDataMap.get(paramInfo.getAppId());
            	String fieldKey = paramInfo.getFieldKey();
            	// A parameter from an app whose read failed maps to an empty map, so the value
            	// here is null and becomes "" below.
            	Object paramValue = dataMap.get(fieldKey);
            	paramValue = getLimitLengthValue(paramValue, 50);
            	String name = getLimitLengthValue(paramInfo.getName(), 50);
                // The array order must match the addField order above: id, seq, name, value, param
                // id, field key, app id.
                tableValueSetter.addRow(new Object[]{DB.genGlobalLongId(), index, name, paramValue, paramInfo.getId(), fieldKey, paramInfo.getAppId()});
                index++;
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(PARAM_ENTRY, tableValueSetter);
			// Syncs the entry cache after the batch insert so later reads of the collection see
			// the new rows.
			this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
		}
	}

	/**
	 * 获取有长度限制的值
	 * @param paramValue 原值
	 * @param length 最大长度
	 * @return 截断后的字符串
	 */
	private String getLimitLengthValue(Object paramValue, int length) {
    	// Returns "" for values ObjectUtils treats as empty; otherwise the string form, cut to the
    	// first length characters, e.g. a 60-character value with length 50 keeps characters 0 to
    	// 49.
    	if (ObjectUtils.isEmpty(paramValue)) {
			paramValue = "";
		}else if(String.valueOf(paramValue).length() > length){
			paramValue = String.valueOf(paramValue).substring(0, length);
		}
		return String.valueOf(paramValue);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Save is intercepted before the operation runs, so a cancel here stops the whole save.
		if("bar_save".equals(evt.getItemKey())){
			Object scope = this.getModel().getValue(SCOPE_KEY);
            // The entry cache is refreshed first so the emptiness check reads the rows currently
            // shown.
            this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
			// 当参数范围为自定义参数，若参数详情为空，则提示添加
			if("1".equals(scope) && this.getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY).isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加需复制的参数。", "ParamCopyFromPlugin_0", PROJECT_NAME));
				evt.setCancel(true);
			}
			try {
				// Each selected app is validated separately; the first app whose cached message is
				// an Error or Warning shows that message, cancels the save and ends the loop.
				DynamicObjectCollection dyObjCol = (DynamicObjectCollection) this.getModel().getValue(COPY_APP);
				if(!dyObjCol.isEmpty()){
					for(DynamicObject dyObj : dyObjCol){
						DynamicObject baseObj = dyObj.getDynamicObject("fbasedataid");
						String appFid = baseObj.getString("id");
						String appId = baseObj.getString("number");

						ParamCopyDyObject paramCopyDyObject = buildParamCopyDyObj(appFid);
						// Null only when the scope is neither "0" nor "1"; such apps are not
						// validated.
						if(paramCopyDyObject == null){
							continue;
						}

						// The event carries the copy data and the app id and number; the result is
						// read back just below through getDisAppParamMsg under the same operation
						// key.
						ParameterUtils.dispatchCustomEvent(this.getView(), "", new AppParamValidInfo(BT_PARAM_COPY, null, paramCopyDyObject), new AppIdInfo(appId, appFid));

						AppParamMsgTip disAppParamMsg = ParameterUtils.getDisAppParamMsg(appId, BT_PARAM_COPY);
						// A message with no type is replaced by a generic error shown for 3000 ms,
						// so it also blocks the save.
						if(disAppParamMsg != null && disAppParamMsg.getMessageType() == null){
							disAppParamMsg = new AppParamMsgTip(AppParamMsgTip.MessageType.Error, ResManager.loadKDString("操作失败，请查看日志。", "AbstractParamConsolePlugin_13", PROJECT_NAME, new Object[0]), null, 3000);
						}
						if(disAppParamMsg != null && (disAppParamMsg.getMessageType() == AppParamMsgTip.MessageType.Error || disAppParamMsg.getMessageType() == AppParamMsgTip.MessageType.Warning)){
							ParameterUtils.showDisAppParamMsg(this.getView(), disAppParamMsg);
							evt.setCancel(true);
							return;
						}
					}
				}
			} catch (Exception e) {
				// Any exception during validation is only logged, and the save then continues
				// unless already cancelled.
				logger.error(e);
			}
		}
	}

	/**
	 * Collects the source organization id and every target organization id from the multi-select
	 * base data rows. For scope "1" it keeps only detail rows whose app id equals appFid and marks
	 * the copy as partial with false. For example, rows for apps A, A and B with appFid A yield
	 * two details. For scope "0" it marks a full copy with true and passes an empty detail list.
	 */
	private ParamCopyDyObject buildParamCopyDyObj(String appFid) {
		DynamicObject sourceOrgObj = (DynamicObject) this.getModel().getValue(SOURCE_ORG);
		Long sourceId = sourceOrgObj.getLong("id");
		DynamicObjectCollection targetOrgObjCol = (DynamicObjectCollection) this.getModel().getValue("targetorg");
		List<Long> targetOrgIdList = new ArrayList<>(targetOrgObjCol.size());
		for(DynamicObject targetOrgObj : targetOrgObjCol){
			DynamicObject baseTargetObj = targetOrgObj.getDynamicObject("fbasedataid");
			Long targetId = baseTargetObj.getLong("id");
			targetOrgIdList.add(targetId);
		}
		String paramScope = String.valueOf(this.getModel().getValue(SCOPE_KEY));
		ParamCopyDyObject paramCopyDyObject = null;
		if("1".equals(paramScope)){
			DynamicObjectCollection paramDetailCol = (DynamicObjectCollection) this.getModel().getValue(PARAM_ENTRY);
			List<ParamDetailDyObject> paramDetailDyObjList = new ArrayList<>(paramDetailCol.size());
			for(DynamicObject paramDetailObj : paramDetailCol){
				DynamicObject bizAppObj = paramDetailObj.getDynamicObject("paramfieldapp");
				String bizAppId = bizAppObj.getString("id");
				if(!appFid.equals(bizAppId)) {
					continue;
				}
				String bizAppNumber = bizAppObj.getString("number");
				String bizCloudId = bizAppObj.getString("bizcloud_id");
				String paramKey = paramDetailObj.getString("paramfieldkey");
				String paramValue = paramDetailObj.getString("paramvalue");
				ParamDetailDyObject paramDetailDyObj = new ParamDetailDyObject(bizCloudId, bizAppId, bizAppNumber, paramKey, paramValue);
				paramDetailDyObjList.add(paramDetailDyObj);
			}
			paramCopyDyObject = new ParamCopyDyObject(false, sourceId, targetOrgIdList, paramDetailDyObjList);
		}else if("0".equals(paramScope)){
			paramCopyDyObject = new ParamCopyDyObject(true, sourceId, targetOrgIdList, new ArrayList<>(0));
		}
		return paramCopyDyObject;
	}

	/**
	 * Handles the validation reply: the event key holds the validation JSON and the event args
	 * hold the app id JSON, and both are cached under the copy operation key for beforeItemClick
	 * to read.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if (StringUtils.equals(e.getEventName(), "APPCACHE_PARAM_VALID")) {
			String appValidJson = e.getKey();
			String appIdJson = e.getEventArgs();
			ParameterUtils.cacheCopyDisAppParamMsg(BT_PARAM_COPY, appIdJson, appValidJson);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		// When the scope was switched back to all parameters, leftover detail rows are removed so
		// they are not saved with the scheme.
		if(args.getSource() instanceof Save ){
			Object scope = this.getModel().getValue(SCOPE_KEY);
			// 当参数范围为所有参数，若参数详情不为空，则清空（界面变化但未更新）
			if("0".equals(scope) && !this.getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY).isEmpty()) {

				this.getModel().deleteEntryData(PARAM_ENTRY);
			}
		}


	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Opening the selection form needs at least one app and a non-zero source organization,
		// because the form's tree and the parameter values both depend on them.
		if( BT_ADD_PARAM.equals( evt.getItemKey() ) ){

			DynamicObjectCollection copyAppCollection = this.getModel().getDataEntity().getDynamicObjectCollection(COPY_APP);
			if( copyAppCollection.isEmpty() ){
				this.getView().showTipNotification(ResManager.loadKDString("请添加需复制的应用。", "ParamCopyFromPlugin_1", PROJECT_NAME));
				return;
			}

			long sourceOrgId = getSourceOrgId();
			if( 0L == sourceOrgId ) {
				this.getView().showTipNotification(ResManager.loadKDString("请添加源组织。", "ParamCopyFromPlugin_2", PROJECT_NAME));
				return;
			}
			showSelectParamForm(getAppParamInfoListJson(copyAppCollection));
		}
	}

	/**
	 * Prefers the sourceorg field id. Only when that is 0 and organizations are not tree-based
	 * does it parse the sourceorglist string as a long. A return of 0 means no source organization
	 * is set.
	 */
	private long getSourceOrgId() {
		long sourceOrgId = this.getModel().getDataEntity().getLong("sourceorg_id");
		if( sourceOrgId == 0L && !ParameterOrgUtils.isTreeOrg() ) {
			String orgId = (String)this.getModel().getValue("sourceorglist");
			if(!StringUtils.isBlank(orgId)){
				sourceOrgId = Long.parseLong(orgId);
			}
		}
		return sourceOrgId;
	}
	/**
	 * Builds the app info list sent to the selection form, one entry per selected app in page
	 * order. Cached entries are reused by app id, which keeps their tree nodes, and get a new
	 * index. Apps new to the selection get a fresh entry, and apps no longer selected drop out.
	 * Indexes count only rows with an app, so rows X, null, Y give X 0 and Y 1. The result is
	 * written back to the cache.
	 */
	private String getAppParamInfoListJson(DynamicObjectCollection copyAppCollection) {
		String appParamInfoListJson = this.getPageCache().get(APP_PARAM_INFO_LIST_KEY);
		Map<String, String> appParamFormIdMap = ParamCopyUtil.getAppIdParamFormIdMap( this.getView() );

		if(StringUtils.isNotBlank(appParamInfoListJson)){
			// 对应用按照页面选择应用的先后顺序排列
			List<AppParamInfo> appParamInfoCacheList = SerializationUtils.fromJsonStringToList(appParamInfoListJson, AppParamInfo.class);
			Map<String, AppParamInfo> appParamInfoCacheMap = new HashMap<>(appParamInfoCacheList.size());
			for(AppParamInfo appParamInfo : appParamInfoCacheList){
				appParamInfoCacheMap.put(appParamInfo.getAppId(), appParamInfo);
			}
			List<AppParamInfo> appParamInfos = new ArrayList<>(copyAppCollection.size());
			int index = 0;
			for(DynamicObject dynamicObject : copyAppCollection){
				DynamicObject app = dynamicObject.getDynamicObject("fbasedataid");
				if(app == null){
					continue;
				}
				String appId = app.getString( "id" );
				AppParamInfo appParamInfo = appParamInfoCacheMap.get(appId);
				if(appParamInfo == null){
					appParamInfo = getAppParamInfo(appParamFormIdMap, app, index);
				}else{
					appParamInfo.setIndex(index);
				}
				appParamInfos.add(appParamInfo);
				index++;
			}
			appParamInfoListJson = SerializationUtils.toJsonString(appParamInfos);
		}
		else {
			List<AppParamInfo> appParamInfoList = new ArrayList<>(copyAppCollection.size());
			int index = 0;
			for(DynamicObject dynamicObject : copyAppCollection){
				DynamicObject app = dynamicObject.getDynamicObject("fbasedataid");
				if(app == null){
					continue;
				}
				AppParamInfo appParamInfo = getAppParamInfo(appParamFormIdMap, app, index);
				appParamInfoList.add(appParamInfo);
				index++;
			}

			appParamInfoListJson = SerializationUtils.toJsonString(appParamInfoList);
		}
		// 应用参数信息集缓存
		this.getPageCache().put(APP_PARAM_INFO_LIST_KEY, appParamInfoListJson);
		return appParamInfoListJson;
	}


	/**
	 * Reacts to three fields: scope toggles whether apps are required, source organization
	 * refreshes row values, and app selection prunes rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();

		if(property == null) {
			return;
		}

		// 当参数范围发生变化时
		if(SCOPE_KEY.equals(property.getName())) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change in the set is used for the scope value.
			ChangeData changeData = changeSet[0];
			Object newValue = changeData.getNewValue();
			setAppMulInput(newValue);
		}

		if(SOURCE_ORG.equals(property.getName())) {
			// 当源组织发生变化时，需影响到参数详情的源参数值
            this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
			// Every existing row is re-read from the new source organization and truncated to 50
			// characters; the row's app id picks the value map.
			DynamicObjectCollection paramEntry = this.getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY);
			if( CollectionUtils.isEmpty(paramEntry) ) {
				return;
			}
			Map<String, Map<String, Object>> paramDataMap = getParamDataMap();
			for(DynamicObject param : paramEntry) {
				String appId = param.getString("paramfieldapp_id");
				Map<String, Object> dataMap = paramDataMap.get(appId);
				Object paramValue = dataMap.get(param.getString("paramfieldkey"));
				paramValue = getLimitLengthValue(paramValue, 50);
				param.set("paramvalue", paramValue);
			}
			// Cache and view are both refreshed so the new values appear without reopening the
			// form.
			this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
			this.getView().updateView(PARAM_ENTRY);
		}

		// 当复制应用发生变化时，对应需删除参数详情对应的分录
		if(COPY_APP.equals(property.getName())) {
            this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
			DynamicObjectCollection paramEntry = this.getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY);
			if( CollectionUtils.isEmpty(paramEntry) ) {
				return;
			}
			DynamicObjectCollection copyAppCollection = this.getModel().getDataEntity().getDynamicObjectCollection(COPY_APP);
			// Rows whose app id is not among the still-selected apps are deleted; e.g. rows for
			// apps A, B, A with only A left give delete indexes [1].
			Set<String> appIdSet = new HashSet<>(copyAppCollection.size());
			for(DynamicObject copyApp : copyAppCollection){
				DynamicObject app = copyApp.getDynamicObject("fbasedataid");
				if(app == null){
					continue;
				}
				appIdSet.add(app.getString("id"));
			}
			// Indexes are gathered first and deleted in one call, in ascending order, so removals
			// do not shift positions during the scan.
			List<Integer> deleteIndexList = new ArrayList<>(10);
			for(int index = 0; index < paramEntry.size(); index++) {
				DynamicObject param = paramEntry.get(index);
				if(!appIdSet.contains(param.getString("paramfieldapp_id"))) {
					deleteIndexList.add(index);
				}
			}
			if(!deleteIndexList.isEmpty()){
				int[] deleteRows = new int[deleteIndexList.size()];
				for(int i = 0; i < deleteIndexList.size(); i++){
					deleteRows[i] = deleteIndexList.get(i);
				}
				this.getModel().deleteEntryRows(PARAM_ENTRY, deleteRows);
                this.getModel().updateEntryCache(((AbstractFormDataModel)getModel()).getEntityEntity(PARAM_ENTRY));
			}
		}
	}

	/**
	 * Estimates the copy size as target organizations times apps. With no apps selected it uses
	 * the number of apps in ParamCopyUtil's app-to-parameter map. For example, 10 targets and 10
	 * apps give 100, which reaches the limit and opens the progress form.
	 */
	private boolean checkShowProgress(){
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection targetOrgCollection = dataEntity.getDynamicObjectCollection("targetorg");
		DynamicObjectCollection copyAppCollection = dataEntity.getDynamicObjectCollection(COPY_APP);
		if(copyAppCollection.isEmpty()){
			Map<String, String> existParamFormAppsFromCache = ParamCopyUtil.getAppIdParamIdMap(this.getView());
			return targetOrgCollection.size() * existParamFormAppsFromCache.size() >= getLimitCount();
		}else{
			return targetOrgCollection.size() * copyAppCollection.size() >= getLimitCount();
		}
	}

	/**
	 * Threshold for checkShowProgress; public and static so other classes can read the same value.
	 */
	public static int getLimitCount() {
		return 100;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();

		// The default save message is suppressed. Either the modal bos_svc_paramcopying form
		// opens, or the copy runs synchronously here followed by a success notification.
		if ( "save".equals(operateKey)) {
			afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
			if(checkShowProgress()){
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bos_svc_paramcopying");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
			} else{
				ParamCopyUtil paramCopyUtil = new ParamCopyUtil(this.getView());
				paramCopyUtil.copy();
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParamCopyFromPlugin_3", PROJECT_NAME));
			}
		}
	}

	/**
	 * 根据源组织，获取各应用参数值集合
	 * @return 应用id到参数值集合的映射
	 */
	private Map<String, Map<String, Object>> getParamDataMap() {
		// For each selected app, the view type comes from orgfunc, defaulting to "15" when blank,
		// and the system parameter is read for the source organization. A read failure is logged
		// and stores an empty map, so callers get null values rather than a missing app. Dates are
		// rendered as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss by the formatting utility.
		long sourceOrgId = getSourceOrgId();
		DynamicObjectCollection copyAppCollection = this.getModel().getDataEntity().getDynamicObjectCollection(COPY_APP);
		Map<String, Map<String, Object>> res = new HashMap<>(16);
		SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(DynamicObject copyApp : copyAppCollection){
			DynamicObject app = copyApp.getDynamicObject("fbasedataid");
			if(app == null){
				continue;
			}
			String viewType = app.getString("orgfunc");
			if(StringUtils.isBlank(viewType)) {
				viewType = "15";
			}
			String appId = app.getString("id");
			AppParam	appParam = new AppParam("", appId, viewType, sourceOrgId, 0L, 0L);
			DynamicObject systemParameter = null;
			try {
				systemParameter = readerService.getSystemParameter(appParam);
			} catch (Exception e) {
				logger.error(e);
				res.put(appId, new HashMap<>(0));
				continue;
			}
			Map<String, Object> dataMap = kd.bos.param.ParameterUtils.formatDynamicObjectToDataMap(shortTimeFormat, longTimeFormat, (MainEntityType) systemParameter.getDataEntityType(), systemParameter);
			res.put(appId, dataMap);
		}
		return res;
	}

	/**
	 * The app field is required only for scope "1", where the detail rows depend on the chosen
	 * apps.
	 */
	private void setAppMulInput(Object newValue) {
		if( "1".equals(newValue) ) {
			((MulBasedataEdit)this.getControl(COPY_APP)).setMustInput(true);
		}else {
			((MulBasedataEdit)this.getControl(COPY_APP)).setMustInput(false);
		}
	}


	/**
	 * Creates the app info with the form id looked up by app id, which is null for apps absent
	 * from the map, plus a root tree node of type app with an empty parent id and no children yet.
	 */
	private AppParamInfo getAppParamInfo(Map<String, String> appIdParamFormIdMap, DynamicObject app, int index){
		String appId = app.getString( "id" );
		String appName = app.getString( "name" );
		String formId = appIdParamFormIdMap.get(appId);
		AppParamInfo appParamInfo = new AppParamInfo(appId, appName, formId);
		appParamInfo.setIndex(index);
		TreeNode treeNode = new TreeNode("", appId, appName);
		treeNode.setType("app");
		treeNode.setChildren(new ArrayList<TreeNode>(10));
		appParamInfo.setAppNode(treeNode);
		return appParamInfo;
	}


	/**
	 * The close callback key is the add-parameter button key, which routes the returned data to
	 * closedCallBack.
	 */
	private void showSelectParamForm(String appParamInfoListJson) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_paramcopy_selectparam");
		final OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		showParameter.setOpenStyle(style);
		showParameter.setCustomParam(APP_PARAM_INFO_LIST_KEY, appParamInfoListJson);
		showParameter.setCustomParam("CHECK_NODES_KEY", getCheckNodesIdJson());
		showParameter.setCloseCallBack(new CloseCallBack(this, BT_ADD_PARAM));
		this.getView().showForm(showParameter);
	}


	/**
	 * When the cache holds nothing, it stores and returns an empty JSON list. Otherwise it keeps
	 * only checked ids still present as paramid in the entry, so rows pruned by an app change come
	 * back unchecked. For example, cached [p1, p2] with only p2 in the entry gives [p2]. That
	 * filtered list is returned but not written back to the cache.
	 */
	private String getCheckNodesIdJson() {
		String checkNodeIdJson = this.getPageCache().get("CHECK_NODES_KEY");
		if(StringUtils.isBlank(checkNodeIdJson)){
			checkNodeIdJson = SerializationUtils.toJsonString(new ArrayList<>(0));
			this.getPageCache().put("CHECK_NODES_KEY", checkNodeIdJson);
		} else {
			List<String> checkNodeIds = SerializationUtils.fromJsonStringToList(checkNodeIdJson, String.class);
			DynamicObjectCollection paramEntry = this.getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY);
			Set<String> paramIdSet = new HashSet<>(paramEntry.size());
			for(DynamicObject param : paramEntry){
				String paramid = param.getString("paramid");
				paramIdSet.add(paramid);
			}
			checkNodeIds.removeIf(nodeId -> !paramIdSet.contains(nodeId));
			checkNodeIdJson = SerializationUtils.toJsonString(checkNodeIds);
		}
		return checkNodeIdJson;
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		// Only apps that have a parameter form in ParamCopyUtil's app map can be picked.
		QFilter qFilter = new QFilter("id", "in", ParamCopyUtil.getAppIdParamIdMap( this.getView() ).keySet().toArray());

		// 已有过滤条件时合并到第一个条件，否则新增
		if(CollectionUtils.isEmpty(qFilters) || qFilters.get(0) == null) {
			qFilters.add(qFilter);
		} else {
			qFilters.get(0).and(qFilter);
		}
		// 添加管理员过滤
		TreeNodeFilter.addF7AdminFilter(param);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 当界面打开时，加载已存在的参数，即每个应用的参数id
		ParamCopyUtil.getAppIdParamIdMap( this.getView() );
		// Aligns the required flag of the app field with the scope loaded into the model, since
		// propertyChanged fires only on later edits.
		setAppMulInput(this.getModel().getValue(SCOPE_KEY));
		// 动态生成复制方案名称
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The scheme name is "FZ" plus a 17-digit timestamp down to milliseconds.
		String format = dateFormat.format(new Date());
		this.getModel().setValue("name", "FZ"+format);

		// 关闭按编码自动新增行
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");
		// 设置源组织必填
		OrgEdit orgEdit = (OrgEdit)this.getControl(SOURCE_ORG);
		orgEdit.setMustInput(true);
	}

	/**
	 * Holds an organization id and a string id, both set once in the constructor and exposed
	 * through getters.
	 */
	static class ParamDBInfo{
		private Long orgId;
		private String id;

		public ParamDBInfo(Long orgId, String id) {
			this.orgId = orgId;
			this.id = id;
		}

		public Long getOrgId() {
			return orgId;
		}

		public String getId() {
			return id;
		}
	}


}
