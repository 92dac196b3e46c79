/*
 * Drives a parameter console form made of a tree, tabbed panels and a toolbar, and saves the
 * parameter page that is embedded in one of its panels. Toolbar clicks lead into three flows: save
 * (permission check, then a direct transactional save or a custom event sent to the embedded
 * page), refresh (re-clicking the focused tree node) and opening the group-control form. Saving
 * serializes the page data to JSON, writes it through the parameter writer service, may publish an
 * MQ message, and records an operation log that diffs old and new values. Tab state lives as JSON
 * in the page cache, and validation messages are handed back through the shared "bos" app cache.
 */
package kd.bos.form.plugin.param;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.rule.FieldRuleHelper;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.dto.AppParamFieldTip;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.FieldModifyInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParamOpLogUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.impl.ParameterWriterServiceImpl;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 系统组织参数祺舰页基类
 *
 */
public abstract class AbstractParamConsolePlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener {

	protected static final String TAB_KEY = "tabKey";

	protected static final String SYS_LEFT_PANEL = "sysleftpanel";

	protected static final String SYS_RIGHT_PANEL = "sysrightpanel";

	protected static final String SYS_TREEKEY = "systreeviewap";

	protected static final String APP_LEFT_PANEL = "appleftpanel";

	protected static final String APP_RIGHT_PANEL = "apprightpanel";

	/**
	 * Tree control key; unlike the keys around it this one is an instance field, so a subclass can
	 * assign its own value.
	 */
	protected String APP_TREEKEY = "apptreeviewap";

	protected static final String BTNSAVE = "save";

	private static final String BT_SYNC_PARAMS = "syncparams";

	private static final String BT_GROUP_CTRL = "groupcontrol";

	/**
	 * Suffix appended to the account id to form the local-cache key that is removed when the root
	 * organization's parameters are saved.
	 */
	private static final String  COMMON_PARAMETERS = "_commonparameters";

	protected static final String TABPARASETTINGS_PAGEID = "TabParaSettings_PageId";

	protected static final String SYS_PARAM_PAGE_ID = "SYS_PARAM_PAGE_ID";

	protected static final String BOS_PARAMETER = "bos-parameter";

	protected static final String SUCCESS = "success";

	/**
	 * Custom parameter names must be one or more word characters (letters, digits or underscore);
	 * an empty name does not match.
	 */
	protected final static String CUSTOM_KEY_CHECK_REGEX = "^\\w+$";

	private static final String BOS_PARAM_GC_CONSOLE = "bos_param_gc_console";

	/**
	 * Page-cache key that holds the page id of the group-control form, so later clicks reopen the
	 * same page instead of a new one.
	 */
	private static final String OPEN_GC_PAGEID = "openGcPageid";

	protected static final String CACHE_CUR_APP_NODE = "app_curNodeId";

	/**
	 * Reader and writer services are static, so every plugin instance shares them.
	 */
	protected static ParameterReaderServiceImpl parameterReaderService = new ParameterReaderServiceImpl();

	protected static ParameterWriterServiceImpl parameterWriterService = new ParameterWriterServiceImpl();

	protected static Log log = LogFactory.getLog(AbstractParamConsolePlugin.class);

	protected static final String LAST_SELECTED_PARAM = "last_selected_param";

	protected static final String PARAM_TYPE = "paramType";

	protected static final String SELECTED_NODE_ID = "selectedNodeId";

	/**
	 * Prefix of the app-cache keys built by buildAppCacheKeyParam for save and validation
	 * messages.
	 */
	public static final String APPCACHE_SYSPARAM = "bos_param_console";

	@Override
	public void initialize() {
		// Registers this plugin for clicks on the "toolbarap" toolbar, which is what delivers
		// itemClick events.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

	/**
	 * 获取treeview
	 * @return
	 */
	abstract TreeView getTreeView();

	/**
	 * Handles three toolbar keys; they are checked one after another, and a failed permission
	 * check returns before any later branch runs.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (BTNSAVE.equals(itemKey)) {
			if (!checkPermission("3J6/+NF038+5", this.getView().getEntityId())) {
				String msg = String.format(ResManager.loadKDString("无“%s”的“保存”权限，请联系管理员。", "AbstractParamConsolePlugin_2", BOS_PARAMETER), this.getView().getFormShowParameter().getFormConfig().getCaption());
				this.getView().showErrorNotification(msg);
				return;
			}
			// The page that holds the parameter form is resolved by the subclass; if no view can
			// be obtained for it, the save is handed to that page as a custom event rather than
			// run here.
			String paramPageId =  getDispatchPageId();
			IFormView view = null;
			try {
				view = this.getView().getView(paramPageId);
			} catch (Exception e) {
				log.error(e);
			}
			if(view==null){
				// The event carries an AppParamValidInfo with item key "save", which customEvent
				// on the receiving side turns into appParamSave.
				ParameterUtils.dispatchCustomEvent(getView(),paramPageId,new AppParamValidInfo(BTNSAVE,null,null),null);
			}else{
				appParamSave();
			}
			//保存完成后通知前端组件显示保存结果
			AppParamMsgTip disAppCacheInfo  = ParameterUtils.getDisAppParamMsg(paramPageId,itemKey);
			if(disAppCacheInfo==null||disAppCacheInfo.getMessageType()==null){
				disAppCacheInfo = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
						ResManager.loadKDString("操作失败，请查看日志。", "AbstractParamConsolePlugin_13", BOS_PARAMETER),null,3000);
			}
			showDisNotification(disAppCacheInfo);
		}
		if("refresh".equals(itemKey)){
			TreeView treeView=getTreeView();
			if(treeView==null){
				return;
			}
			// Refresh replays a click on the focused node; with no tree or no focused node it does
			// nothing.
			Map<String,Object> focusNode=treeView.getTreeState().getFocusNode();
			if(focusNode==null){
				return;
			}
			Object id=focusNode.get("id");
			Object parentid=focusNode.get("parentid");
			// A missing "parentid" entry turns into the string "null" through String.valueOf.
			treeView.treeNodeClick(String.valueOf(parentid),String.valueOf(id));
		}
		if (BT_GROUP_CTRL.equals(itemKey)) {
			if (!checkPermission("3J60C32DLPMD", this.getView().getEntityId())) {
				String msg = String.format(ResManager.loadKDString("无“%s”的“集团管控”权限，请联系管理员。", "AbstractParamConsolePlugin_1", BOS_PARAMETER), this.getView().getFormShowParameter().getFormConfig().getCaption());
				this.getView().showErrorNotification(msg);
				return;
			}

			showGroupControlView();
		}
	}

	/**
	 * Subclasses return the page id that save and validation messages are keyed by.
	 */
	protected abstract String getDispatchPageId();

	/**
	 * Shows the message tip and, only for AppParamConsolePlugin, first maps its field tips onto
	 * the embedded parameter view found through the cached app page id, then pushes that view's
	 * actions to the client.
	 */
	protected void showDisNotification(AppParamMsgTip appParamMsgTip) {
		if(appParamMsgTip==null){
			return;
		}
		TabStatus tabStatus  = getStatus();
		String appParamPageId  = tabStatus.getAppParamPageId();
		if(this instanceof AppParamConsolePlugin&&appParamMsgTip.getFieldTipList()!=null){
			IFormView paramView = this.getView().getViewNoPlugin(appParamPageId);
			List<AppParamFieldTip> fieldTipList  = appParamMsgTip.getFieldTipList();
			List<FieldTip> showFileTipList = new ArrayList<>();
			for(AppParamFieldTip appFieldTip:fieldTipList){
				FieldTip fieldTip  = buildFieldTip(appFieldTip);
				if(fieldTip!=null){
					showFileTipList.add(fieldTip);
				}
			}
			paramView.showFieldTips(showFileTipList);
			this.getView().sendFormAction(paramView);
		}
		ParameterUtils.showDisAppParamMsg(getView(),appParamMsgTip);
	}

	/**
	 * Converts only Error and Warning levels; any other level yields null, which
	 * showDisNotification skips. When the tip is flagged as change-bound, a DeleteRule with action
	 * "isChange" scoped to that one field is attached.
	 */
	private FieldTip buildFieldTip(AppParamFieldTip appParamFieldTip) {
		FieldTip fileTip = null;
		if(appParamFieldTip.getFieldTipsLevel()== FieldTip.FieldTipsLevel.Error){
			fileTip = new FieldTip(FieldTip.FieldTipsLevel.Error,appParamFieldTip.getFieldTipsTypes(),appParamFieldTip.getFieldKey(),appParamFieldTip.getTip());
		}else if(appParamFieldTip.getFieldTipsLevel()== FieldTip.FieldTipsLevel.Warning){
			fileTip = new FieldTip(FieldTip.FieldTipsLevel.Warning,appParamFieldTip.getFieldTipsTypes(),appParamFieldTip.getFieldKey(),appParamFieldTip.getTip());
		}
		if(fileTip != null && appParamFieldTip.isChange()){
			DeleteRule deleteRule = new DeleteRule();
			deleteRule.setAction("isChange");
			List<String> fields = new ArrayList<>(1);
			fields.add(appParamFieldTip.getFieldKey());
			deleteRule.setFields(fields);
			fileTip.setDeleteRule(deleteRule);
		}
		return fileTip;
	}

	/**
	 * For example, item "save" and page "P1" give the key "bos_param_console.save.P1".
	 */
	private String buildAppCacheKeyParam(String childPageId,String itemKey){
		return APPCACHE_SYSPARAM+"."+itemKey+"."+childPageId;
	}

	/**
	 * Checks the given permission item for the current user against the app id of this form and
	 * the given entity.
	 */
	boolean checkPermission(String permItem, String entityId) {
		return PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), entityId, permItem);
	}

	/**
	 * 集团控制
	 */
	private void showGroupControlView() {
		// Opens the group-control form in a new main tab; for the app console the currently cached
		// app node is passed as "appId".
		FormShowParameter parameter = new FormShowParameter();

		parameter.setFormId(BOS_PARAM_GC_CONSOLE);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (this instanceof AppParamConsolePlugin) {
			parameter.setCustomParam("appId", this.getPageCache().get(CACHE_CUR_APP_NODE));
		}
		// The first click stores the generated page id; later clicks reuse it so the same page id
		// is shown again.
		String gcPageId = this.getPageCache().get(OPEN_GC_PAGEID);
		if (StringUtils.isNotBlank(gcPageId)) {
			parameter.setPageId(gcPageId);
		} else {
			this.getPageCache().put(OPEN_GC_PAGEID, parameter.getPageId());
		}

		this.getView().showForm(parameter);
	}

	/**
	 * Reads the tab status from the page cache under "currStatus"; when nothing is cached, a fresh
	 * TabStatus is created and stored immediately so later reads agree.
	 */
	protected TabStatus getStatus(){
		String currStatusKey = "currStatus";
		String currStatusJson= this.getPageCache().get(currStatusKey);
		if(StringUtils.isBlank(currStatusJson)){
			TabStatus tabStatus = new TabStatus();
			cacheStatus(tabStatus);
			return tabStatus;
		}
		return SerializationUtils.fromJsonString(currStatusJson, TabStatus.class);
	}

	/**
	 * Every status change below follows read, modify, cacheStatus, because getStatus returns a
	 * deserialized copy and a change not written back is lost.
	 */
	protected void cacheStatus(TabStatus tabStatus){
		getPageCache().put("currStatus", SerializationUtils.toJsonString(tabStatus));
	}

	protected void setAppParamPageId(ParameterShowParameter parameter){
		TabStatus tabStatus  = getStatus();
		tabStatus.setAppParamPageId(parameter.getPageId());
		cacheStatus(tabStatus);
	}

	protected void setSysParamPageId(FormShowParameter showParameter){
		TabStatus tabStatus = getStatus();
		tabStatus.setSysParamPageId(showParameter.getPageId());
		cacheStatus(tabStatus);
	}

	protected void setCustomPageId(FormShowParameter showParameter){
		TabStatus tabStatus = getStatus();
		tabStatus.setCustomPageId(showParameter.getPageId());
		cacheStatus(tabStatus);
	}

	protected void changeSysTob(){
		TabStatus tabStatus = getStatus();
		tabStatus.changeSysTob();
		cacheStatus(tabStatus);
	}

	protected void changeToAppTob(){
		TabStatus tabStatus = getStatus();
		tabStatus.changeToAppTob();
		cacheStatus(tabStatus);
	}

	protected void changeToBaseTob(){
		TabStatus tabStatus = getStatus();
		tabStatus.changeToBaseTob();
		cacheStatus(tabStatus);
	}

	protected void changeToCustomTob(){
		TabStatus tabStatus = getStatus();
		tabStatus.changeToCustomTob();
		cacheStatus(tabStatus);
	}

	/**
	 * Implemented by subclasses; appParamSave runs it inside a transaction.
	 */
	abstract void save();

	/**
	 * 保存系统参数
	 */
	protected void saveAppParam(IDataModel dataModel) {
		// The new values are serialized before anything is written so they can serve both as the
		// stored JSON and as the MQ payload.
		DynamicObject dataEntity = dataModel.getDataEntity();
		Map<String, Object> jsonStringMap = getJsonStringMap(dataEntity);
		String jsonString = SerializationUtils.toJsonString(jsonStringMap);
		IParameterModel model = (IParameterModel) dataModel;
		AppParam appParam = buildAppParam(model);
		// The previous stored object and the previous cached value map are read before the write;
		// the operation log compares them with the values after it.
		DynamicObject pDObj = parameterReaderService.getSystemParameter(appParam);
		Map<String, Object> preDataMap = getDataMap(appParam);
		final String appId = appParam.getAppId();
		// A fresh AppParam is built from the same fields plus form id, and it is this copy that is
		// passed to the writer.
		AppParam param=new AppParam(appParam.getCloudId(),appId,appParam.getViewType(),appParam.getOrgId(),appParam.getActBookId(),appParam.getAcctingBookId());
		param.setFormId(appParam.getFormId());
		parameterWriterService.saveSystemParameter(param, jsonString);
		// Saving for the root parameter organization also drops the account's common-parameters
		// entry from the local cache.
		long rootOrgId=ParameterOrgUtils.getParamRootOrgId();
		if(null!=model.getOrgId()&&model.getOrgId().equals(rootOrgId)){
			LocalCacheUtils.remove(RequestContext.get().getAccountId()+COMMON_PARAMETERS);
		}
		sendMqMessage(model, appParam, jsonStringMap);
		// Values are read again after the write so the log compares before and after.
		Map<String, Object> currDataMap = getDataMap(appParam);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Object[] { appParam.getOrgId() },
				"bos_org");
		// 日志记录
		try {
			// The log keyword has the form "app:<app number>|org:<org number>" and, when the
			// parameter object enables account book types and a book id is set, "|act:<book type
			// number>" is added; if the organization is not found it falls back to
			// "app:<number>|app:<orgId>".
			StringBuilder keyWord=new StringBuilder();
			String appNumber="cts";
			// Without an app id or app info the default app number "cts" is kept.
			if(StringUtils.isNotBlank(appId)&&AppMetadataCache.getAppInfo(appId)!=null){
				appNumber=AppMetadataCache.getAppInfo(appId).getNumber();
			}
			if(CollectionUtils.isEmpty(map)||map.get(appParam.getOrgId())==null){
				keyWord.append("app").append(":").append(appNumber).append("|").append("app").append(":").append(appParam.getOrgId());
			}else{
				DynamicObject dynamicObject=map.get(appParam.getOrgId());
				keyWord.append("app").append(":").append(appNumber).append("|").append("org").append(":").append(dynamicObject.getString("number"));
			}
			if(StringUtils.isNotBlank(appId)){
				Long actBookId=appParam.getActBookId();
				ParamPublishObject parameterObject=parameterReaderService.getParameterObject(appParam.getCloudId(), appId);
				//参数对象启用了账簿类型
				if(parameterObject!=null&&parameterObject.isActBookEnable()&&actBookId!=null){
					Map<Object, DynamicObject> cache=BusinessDataServiceHelper.loadFromCache(new Object[] {actBookId}, "bd_accountbookstype");
					if(!cache.isEmpty()){
						DynamicObject dynamicObject = cache.get(actBookId);
						keyWord.append("|").append("act").append(":").append(dynamicObject.getString("number"));
					}

				}
			}
			// The keyword is cut to its first 36 characters; e.g. a 50-character keyword keeps
			// characters 0 to 35.
			String kw = keyWord.toString();
			// 关键字最多保留36个字符
			if(kw.length()>36) {
				kw = keyWord.substring(0, 36);
			}
			// Logging failures are caught and only logged, so they never undo a save that already
			// happened.
			addOpLog(appId, dataModel.getDataEntityType().getName(), kw,dataModel.getDataEntityType().getAllFields(), preDataMap,
					 currDataMap, pDObj, dataEntity);
		}catch (Exception e){
			log.error(e);
		}

	}

	/**
	 * 用于组装前端数据
	 *
	 * @param dataEntity
	 * @return
	 */
	protected Map<String, Object> getJsonStringMap(DynamicObject dataEntity) {
		// Serializes only simple properties, including non-database ones, into JSON and parses it
		// back into a map so it can be adjusted and stored.
		ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setSerializeComplexProperty(false);
		String jsonString = jser.serializeToString(dataEntity, null);
		Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);


		//获取字段
		DataEntityPropertyCollection properties= dataEntity.getDynamicObjectType().getProperties();
		// Second pass: fills in Boolean defaults and marks missing combo and text values.
		for (IDataEntityProperty property  : properties){
			//布尔类型默认值写入结果
			if( property instanceof BooleanProp) {
				// A Boolean field with a default but no serialized value gets that default; e.g.
				// default true and an absent key gives true in the map.
				if(( (BooleanProp)property).getDefValue() != null && jsonStringMap.get(property.getName()) == null){
					if( (Boolean)( (BooleanProp)property).getDefValue()){
						jsonStringMap.put(property.getName(), true);  //字段有默认值且结果中没有值时，写入默认值
					}else{
						jsonStringMap.put(property.getName(), false);
					}
				}
			}

			//下拉及文本类型
			if( ! ( (property instanceof ComboProp) || (property instanceof TextProp) ) ) {
				continue;
			}
			setNullValue(jsonStringMap, property);
		}

		return jsonStringMap;
	}

	/**
	 * For a field with a default value whose entry is absent or null, the key is written with null
	 * so it is present in the stored JSON.
	 */
	private void setNullValue(Map<String, Object> jsonStringMap, IDataEntityProperty p) {
		if(p instanceof FieldProp ){
			if(((FieldProp) p).getDefValue()!=null && jsonStringMap.get(p.getName()) == null) {
				jsonStringMap.put(p.getName(), null);
			}
		}
	}

	/**
	 * The system console reads a form-scoped public parameter when a form id is set; all other
	 * cases read the system parameter for the app, org and view type.
	 */
	private Map<String, Object> getDataMap(AppParam appParam) {
		Map<String, Object> preDataMap;
		if (this instanceof SysParamConsolePlugin&&StringUtils.isNotBlank(appParam.getFormId())) {
			preDataMap = parameterReaderService.loadPublicParameterFromCache(appParam.getFormId());
		} else {
			preDataMap = parameterReaderService.loadSystemParameterFromCache(appParam);
		}
		return preDataMap;
	}

	/**
	 * 参数记录日志
	 * @param appId
	 * @param keyWord
	 * @param preDataMap
	 * @param currDataMap
	 */
	static void addOpLog(String appId, String formId, String keyWord, Map<String, IDataEntityProperty> allFields, Map<String, Object> preDataMap, Map<String, Object> currDataMap, DynamicObject preDObj, DynamicObject curDObj) {
		try {
			EntityModifyInfo mainModifyInfo = new EntityModifyInfo();
			mainModifyInfo.setKeyID(keyWord);
			mainModifyInfo.setCaption(keyWord);
			List<String> modifyFields = new ArrayList<>(10);
			// Fills mainModifyInfo and modifyFields from both value maps and both stored objects.
			collectModifyFields(allFields,preDataMap,currDataMap,mainModifyInfo,modifyFields,preDObj,curDObj);
			// 删除重复的键
			preDataMap.keySet().removeAll(currDataMap.keySet());
			ObjectMapper mapper = new ObjectMapper();
			String modifyContentStr = null;
			try {
				// The full change set is kept as JSON in the content tag, while the readable
				// content is trimmed to 500 characters.
				modifyContentStr = mapper.writeValueAsString(mainModifyInfo);
			}catch (IOException e){
				log.error(e);
			}
			AppLogInfo appLogInfo = ParamOpLogUtils.buildLogInfo(appId, formId, BTNSAVE, new MultiLangEnumBridge("保存", "AbstractParamConsolePlugin_0", BOS_PARAMETER), keyWord, null);
			appLogInfo.setModifyBillNo(keyWord);
			appLogInfo.setModifyBillID(keyWord);

			String content = mainModifyInfo.toString();
			// 内容最多保留500个字符
			if(content.length()>500) {
				content = content.substring(0, 500);
			}
			appLogInfo.setModifyContent(content);
			appLogInfo.setModifyContentTag(modifyContentStr);
			// Changed field keys are stored comma-separated, e.g. "a,b".
			appLogInfo.setModifyFields(String.join(",",modifyFields.toArray(new String[0])));
			List<AppLogInfo> appLogInfoList = new ArrayList<>(1);
			appLogInfoList.add(appLogInfo);
			ParamOpLogUtils.addLog(appLogInfoList);
		}catch (Exception e){
			log.error(e);
		}

	}

	/**
	 * 收集修改
	 * @param allFields
	 * @param preDataMap
	 * @param currDataMap
	 * @param mainModifyInfo
	 */
	private static void collectModifyFields(Map<String, IDataEntityProperty> allFields, Map<String, Object> preDataMap, Map<String, Object> currDataMap, EntityModifyInfo mainModifyInfo,List<String> modifyFields,DynamicObject pDObj,DynamicObject curDObj) {
		// Walks the union of keys from both maps, so fields that were added or removed are
		// compared as well.
		Set<String> keys = new HashSet<>(16);
		keys.addAll(preDataMap.keySet());
		keys.addAll(currDataMap.keySet());
		Map<String,String> langCode2Name = null;
		for (String key : keys) {
			// The "multilanguagetext" key is never compared.
			if ("multilanguagetext".equals(key)) {
				continue;
			}
			Object cv = currDataMap.get(key);
			Object pv = preDataMap.get(key);
			// Null and missing values both become "" before comparing; e.g. null before and ""
			// after count as unchanged.
			String currValue=String.valueOf(cv);
			if("null".equals(currValue)){
				currValue="";
			}
			String preValue=String.valueOf(pv);
			if("null".equals(preValue)){
				preValue="";
			}
			if (!currValue.equals(preValue)) {
				modifyFields.add(key);
				// The label is the property's display name, otherwise its name, and for keys with
				// no property the key itself.
				IDataEntityProperty property= allFields.get(key);
				String name;
				if(property != null){
					LocaleString displayName = property.getDisplayName();
					if(displayName != null){
						name = displayName.toString();
					}else{
						name = property.getName();
					}
				}else {
					name=key;
				}
                // Readable values replace the raw strings only when both stored objects are
                // available; otherwise the raw strings are logged.
                if(curDObj!=null&&pDObj!=null){
                	// A single basedata value is shown as "number/name" of the referenced record.
                	if(property instanceof BasedataProp && ((BasedataProp) property).getComplexType() instanceof BasedataEntityType){
						BasedataEntityType basedataEntityType =(BasedataEntityType)((BasedataProp) property).getComplexType() ;
						String nameProperty = basedataEntityType.getNameProperty();
						String numberProperty = basedataEntityType.getNumberProperty();
						currValue=getNameNumberV(curDObj.getDynamicObject(property.getName()),nameProperty,numberProperty);
						preValue=getNameNumberV(pDObj.getDynamicObject(property.getName()),nameProperty,numberProperty);
					} else if(property instanceof MulBasedataProp){
						DynamicObjectCollection curObjCollection = curDObj.getDynamicObjectCollection(property.getName());
						DynamicObjectCollection preObjectCollection = pDObj.getDynamicObjectCollection(property.getName());
						// For multi-basedata, the first basedata property of the entry type
						// supplies the referenced records; each side becomes a newline-separated
						// list of "number/name", and without such a property the raw strings stay.
						BasedataProp baseDataProp = getBaseDataProp(curObjCollection);
						if(baseDataProp!=null){
							BasedataEntityType basedataEntityType =(BasedataEntityType)baseDataProp.getComplexType() ;
							String nameProperty = basedataEntityType.getNameProperty();
							String numberProperty = basedataEntityType.getNumberProperty();
							List<String> curVs = new ArrayList<>(10);
							List<String> preVs = new ArrayList<>(10);
							for(DynamicObject dynamicObject:curObjCollection){
								curVs.add(getNameNumberV((DynamicObject) baseDataProp.getValueFast(dynamicObject),nameProperty,numberProperty));
							}
							for(DynamicObject dynamicObject:preObjectCollection){
								preVs.add(getNameNumberV((DynamicObject) baseDataProp.getValueFast(dynamicObject),nameProperty,numberProperty));
							}
							currValue=String.join("\n", curVs);
							preValue=String.join("\n", preVs);
						}
					} else if(property instanceof ComboProp){
						ComboProp comboProp=(ComboProp)property;
						// Combo values are turned from stored values into item names through
						// getItemByName.
						preValue=comboProp.getItemByName(preValue);
						currValue=comboProp.getItemByName(currValue);
					}
					else if(property instanceof BooleanProp){
						// Booleans are shown as localized yes or no; e.g. "true" before and
						// "false" after become yes and no.
						preValue=Boolean.parseBoolean(preValue)?ResManager.loadKDString("是","AbstractParamConsolePlugin_11",BOS_PARAMETER):ResManager.loadKDString("否","AbstractParamConsolePlugin_12",BOS_PARAMETER);
						currValue=Boolean.parseBoolean(currValue)?ResManager.loadKDString("是","AbstractParamConsolePlugin_11",BOS_PARAMETER):ResManager.loadKDString("否","AbstractParamConsolePlugin_12",BOS_PARAMETER);
					}else if (property instanceof MuliLangTextProp && cv instanceof Map && pv instanceof Map) {
							       // Enabled languages are loaded once per call and reused for
							       // later multilingual fields; if loading fails, an empty map is
							       // used and no languages are listed.
							       if(langCode2Name == null){
										try {
											IInteService inteService = ServiceFactory.getService(IInteService.class);
											List<EnabledLang> enabledLang = inteService.getEnabledLang();
											langCode2Name = enabledLang.stream().collect(Collectors.toMap(EnabledLang::getNumber, EnabledLang::getName));
										} catch (Exception e) {
											log.error(e.getMessage());
											langCode2Name = new HashMap<>(0);
										}
								   }
							        Map<String, String> cvm = (Map<String, String>) cv;
							        Map<String, String> pvm = (Map<String, String>) pv;

							        StringBuilder pvs = new StringBuilder();
							        StringBuilder cvs = new StringBuilder();
							        // Only languages whose text differs are listed, each as
							        // "language name：value；" with a missing value shown as empty.
							        for (Map.Entry<String, String> entry : langCode2Name.entrySet()) {
							            String langCode = entry.getKey();
							            String langName = entry.getValue();
										String pvValue = pvm.get(langCode);
										String cvValue = cvm.get(langCode);
										// 字段语言有变化就记录日志
										if(!StringUtils.equals(pvValue, cvValue)){
											pvs.append(langName).append("：").append(pvValue == null ? "" : pvValue).append("；");
											cvs.append(langName).append("：").append(cvValue == null ? "" : cvValue).append("；");
										}
							        }

							        preValue = pvs.toString();
							        currValue = cvs.toString();
							
					}
				}
				// The entry is recorded under the field key with the final before and after
				// strings and the label.
				FieldModifyInfo modifyInfo = new FieldModifyInfo(preValue, currValue,name);
				mainModifyInfo.addField(key, modifyInfo);
			}
		}
	}

	/**
	 * Returns the first BasedataProp of the collection's entry type, or null if there is none.
	 */
	private static BasedataProp getBaseDataProp(DynamicObjectCollection mulObjs) {
		DynamicObjectType dynamicObjectType = mulObjs.getDynamicObjectType();
		for(IDataEntityProperty prop:dynamicObjectType.getProperties()){
			if(prop instanceof BasedataProp){
				return (BasedataProp)prop;
			}
		}
		return null;
	}

	/**
	 * Returns "number/name", or "" when either property name is blank or the object is null; e.g.
	 * number "01" and name "Main" give "01/Main".
	 */
	private static String getNameNumberV(DynamicObject dynamicObject,String nameProperty,String numberProperty){
		String v ="";
		if(StringUtils.isBlank(nameProperty) || StringUtils.isBlank(numberProperty)){
			return v;
		}
		if(dynamicObject!=null){
			Object  nameV =dynamicObject.getString(nameProperty);
			Object  numberV = dynamicObject.getString(numberProperty);
			v = numberV+"/"+nameV;
		}
		return v;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void addLog(Map<String, Object> preDataMap, Map<String, Object> currDataMap) {
	}

	protected void addCustomLog(Map<String, String> preDataMap, Map<String, String> currDataMap) {

	}

	/**
	 * When both the cloud id and the app id are blank and the model is a ParameterModel, a
	 * form-scoped parameter is built with view type "0", zero org and book ids and the main entity
	 * name as form id; otherwise the model's view type and org are used with zero book ids.
	 */
	protected AppParam buildAppParam(IParameterModel model) {
		String cloudId = model.getParamCloudId();
		String appId = model.getParamAppId();
		if (StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)&&model instanceof ParameterModel) {
			ParameterModel parameterModel=(ParameterModel)model;
			MainEntityType mainEntityType=parameterModel.getMainEntityType();
			String mainEntityTypeName=mainEntityType.getName();
			AppParam appParam = new AppParam(cloudId, appId, "0", 0L, 0L, 0L);
			appParam.setFormId(mainEntityTypeName);
			return appParam;
		}
		AppParam appParam = new AppParam(cloudId, appId, model.getViewType(), model.getOrgId(), 0L, 0L);
		return appParam;
	}

	/**
	 * 发送消息
	 *
	 * @param model
	 * @param appParam
	 * @param jsonStringMap
	 */
	private void sendMqMessage(IParameterModel model, AppParam appParam, Map<String, Object> jsonStringMap) {
		// Publishes only when the saved data holds both "kdsysparametermqregion" and
		// "kdsysparametermqqueue", and closes the publisher; any failure is logged and does not
		// stop the save.
		String cloudId = appParam.getCloudId(), appId = appParam.getAppId();
		try {
			Object region =  jsonStringMap.get("kdsysparametermqregion");
			Object queue =  jsonStringMap.get("kdsysparametermqqueue");
			if(region != null && queue != null){
				try (MessagePublisher mq = MQFactory.get().createSimplePublisher(region.toString(), queue.toString())) {
					Map<String, Object> systemParameter = new HashMap<String, Object>();
					systemParameter.put("cloudId", cloudId);
					systemParameter.put("appId", appId);
					systemParameter.put("viewType", model.getViewType());
					systemParameter.put("orgId", appParam.getOrgId());
					systemParameter.put("acctBookId", appParam.getActBookId());
					systemParameter.put("acctingBookId", appParam.getAcctingBookId());
					// The full parameter data travels as a JSON string in the message.
					systemParameter.put("data", SerializationUtils.toJsonString(jsonStringMap));
					mq.publish(systemParameter);
					// 参数值可能含有秘钥，日志中不输出
					Map<String, Object> logParameter = new HashMap<String, Object>(systemParameter);
					logParameter.remove("data");
					log.info("MQ发送系统参数消息："+SerializationUtils.toJsonString(logParameter));
				}
			}
		}  catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * 校验数据完整性
	 *
	 * @param dataEntity
	 * @return true:通过 false:未通过
	 */
	protected boolean validate(IFormView parameterView, DynamicObject dataEntity, IDataModel model) {
		// 验证表单的必录项和填写的值是否合法
		String dispatchPageId = getDispatchPageId();
		// Runs the "donothing" operation on the parameter view with these options so the form's
		// validators run without any data operation.
		OperateOption option = OperateOption.create();
		AppParamValidInfo paramValidInfo = new AppParamValidInfo(BTNSAVE,null,null);
		option.setVariableValue("paramValid", SerializationUtils.toJsonString(paramValidInfo));
		option.setVariableValue("SpecialDataPerm_CurrentAppId", parameterView.getFormShowParameter().getAppId());
		option.setVariableValue("bos_support_bigdata_aysn",String.valueOf(true));
		if(MutexHelper.isOpenIntentLocks()){
			option.setVariableValue("isOpenIntentLocks", String.valueOf(true));
		}
		OperationResult result = parameterView.invokeOperation("donothing", option);

		// Required-field tips are shown on the parameter view in any case, and a missing required
		// value is reported ahead of any operation error.
		List<FieldTip> fieldKeys = getMustInputKey(dataEntity, model);
		parameterView.showFieldTips(fieldKeys);
		this.getView().sendFormAction(parameterView);
		int errotNum = fieldKeys.size();
		// 如果有必录项未填写，提示必录信息
		if (errotNum != 0) {
			StringBuilder describ = new StringBuilder().append(ResManager.loadKDString("请按要求填写", "ParameterConsolePlugin_13", BOS_PARAMETER));
			List<String> fiedKeyTypes = new ArrayList<>(16);
			// Builds one placeholder per missing field, comma-separated and ending with "。"; e.g.
			// two fields give "“%s”,“%s”。" after the prompt.
			for (int i = 0; i < errotNum; i++) {
				if (i == errotNum - 1) {
					describ.append("“%s”。");
				} else {
					describ.append("“%s”,");
				}
				String paramKey = fieldKeys.get(i).getFieldKey();
				// Known keys get a fixed localized label; for any other key the property's display
				// name is used.
				String paramName = matchParamName(paramKey);
				if(paramName.equals(paramKey)){
					paramName=dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
				}
				fiedKeyTypes.add(paramName);
			}
			AppParamMsgTip appParamMsgTip =  new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,String.format(
					ResManager.loadKDString(describ.toString(), "Save_10", BOS_PARAMETER), fiedKeyTypes.toArray()),null,null);
			// The warning is stored in the app cache under this page's save key instead of being
			// shown directly.
			putAppCacheSaveParam(dispatchPageId,BTNSAVE,SerializationUtils.toJsonString(appParamMsgTip));
			return false;
		}
		if (!result.isSuccess()) {
			dealValidateErrors(result, dispatchPageId,BTNSAVE);
			return false;
		}
		// 校验通过
		return true;
	}

	/**
	 * Stores the first message of the first validation result as a warning tip; with no validation
	 * details the operation's plain message is stored instead.
	 */
	protected void dealValidateErrors(OperationResult result,String dispatchPageId,String itemKey) {
		List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
		if (validateErrors == null || validateErrors.isEmpty()) {
			putAppCacheSaveParam(dispatchPageId,itemKey,result.getMessage());
			return;
		}
		List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
		if (allErrorInfo == null || allErrorInfo.isEmpty()) {
			putAppCacheSaveParam(dispatchPageId,itemKey,result.getMessage());
			return;
		}
		AppParamMsgTip appParamMsgTip =  new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,allErrorInfo.get(0).getMessage(),null,null);
		putAppCacheSaveParam(dispatchPageId,itemKey,SerializationUtils.toJsonString(appParamMsgTip));
	}

	/**
	 * 校验自定义参数
	 */
	protected boolean checkCustomParams(IFormView customView) {
		// Validates the custom-parameter entry rows: an empty entry passes, then form validation,
		// then duplicate names, then the name pattern, stopping at the first failure.
		String dispatchPageId = getDispatchPageId();
		IDataModel customModel = customView.getService(IDataModel.class);
		DynamicObjectCollection entryentity = customModel.getEntryEntity("entryentity");
		if (entryentity.isEmpty()) {
			return true;
		}
		if (!validate(customView, customModel.getDataEntity(), customModel)) {
			return false;
		}

		// Duplicates are found by set size; e.g. rows "a", "a", "b" give a set of 2 against 3
		// rows, so saving stops with a warning.
		Set<String> keys = entryentity.stream().map(e -> e.getString("key")).collect(Collectors.toSet());
		if (keys.size() < entryentity.size()) {
			AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,ResManager.loadKDString("自定义参数名称存在重复。", "ParameterConsolePlugin_22", BOS_PARAMETER),null,3000);
			putAppCacheSaveParam(dispatchPageId,BTNSAVE,SerializationUtils.toJsonString(appParamMsgTip));
			return false;
		}
		for (String key : keys) {
			if (!Pattern.matches(CUSTOM_KEY_CHECK_REGEX, key)) {
				AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,ResManager.loadKDString("自定义参数名称必须由英文、数字或下划线组成。", "ParameterConsolePlugin_23", BOS_PARAMETER),null,3000);
				putAppCacheSaveParam(dispatchPageId,BTNSAVE,SerializationUtils.toJsonString(appParamMsgTip));
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills an AppLogInfo for a save on this form: the current user, the app id resolved from the
	 * form's app number, entity, organization, time, client type and IP, and the given
	 * description.
	 */
	protected AppLogInfo buildLogInfo(String msg, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		// 用户id
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		// 业务应用id
		String bizApppnumber = this.getView().getFormShowParameter().getAppId();
		String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizApppnumber);
		logInfo.setBizAppID(bizAppid);
		// 实体标识id
		logInfo.setBizObjID(this.getView().getEntityId());
		// 组织id
		logInfo.setOrgID(orgId);
		// 操作时间
		logInfo.setOpTime(new Date());
		// 客户端类型
		logInfo.setClientType(RequestContext.get().getClient());
		// 客户端ip
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		// 操作
		logInfo.setOpName(ResManager.loadKDString("保存", "ParameterConsolePlugin_10", BOS_PARAMETER));
		// 操作描述
		logInfo.setOpDescription(msg);
		return logInfo;
	}

	/**
	 * 获取必录项的字段key
	 *
	 * @param dataEntity
	 * @return
	 */
	private List<FieldTip> getMustInputKey(DynamicObject dataEntity, IDataModel model) {
		// 获取实体类型
		IDataEntityType type = dataEntity.getDataEntityType();
		// Only main entity types are checked; for any other type the list is always empty.
		DataEntityPropertyCollection props = type.getProperties();
		List<FieldTip> keys = new ArrayList<>();
		if (type instanceof MainEntityType) {
			for (IDataEntityProperty prop : props) {
				// Boolean fields are skipped.
				if (prop instanceof BooleanProp) {
					continue;
				}
				// An attachment that must be entered fails only when its value is an empty
				// collection.
				if (prop instanceof AttachmentProp) {
					boolean mustInput = FieldRuleHelper.isMustInput((MainEntityType) type, dataEntity, prop.getName());
					Object col = dataEntity.get(prop.getName());
					if (mustInput && col instanceof Collection && CollectionUtils.isEmpty((Collection<?>) col)) {
						keys.add(new FieldTip(FieldTip.FieldTipType.Error, prop.getName(),
								ResManager.loadKDString("附件不能为空。", "ParameterConsolePlugin_26", BOS_PARAMETER)));
					}
					continue;
				}
				// Other fields fail when they must be entered and their value is blank.
				boolean mustInput = FieldRuleHelper.isMustInput((MainEntityType) type, dataEntity, prop.getName());
				if (mustInput && StringUtils.isBlank(dataEntity.get(prop.getName()))) {
					keys.add(new FieldTip(FieldTip.FieldTipType.Error, prop.getName(),
							ResManager.loadKDString("值不能为空。", "ParameterConsolePlugin_4", BOS_PARAMETER)));
				}
			}
		}
		return keys;
	}

	/**
	 * Maps a fixed set of parameter keys to localized labels used in validation messages; every
	 * other key is returned unchanged.
	 */
	private static String matchParamName(String paramKey) {
		String paramName;
		switch (paramKey){
			case "yzjurl":
				paramName=ResManager.loadKDString("云之家地址","ParameterConsolePlugin_15", BOS_PARAMETER);
				break;
			case "eid":
				paramName=ResManager.loadKDString("工作圈EID","ParameterConsolePlugin_16",BOS_PARAMETER);
				break;
			case"readkey":
				paramName=ResManager.loadKDString("只读秘钥","ParameterConsolePlugin_17",BOS_PARAMETER);
				break;
			case"yzjkey":
				paramName=ResManager.loadKDString("系统集成秘钥","ParameterConsolePlugin_18",BOS_PARAMETER);
				break;
			case "imservicekey":
				paramName=ResManager.loadKDString("IM服务秘钥","ParameterConsolePlugin_19",BOS_PARAMETER);
				break;
			case "git_url":
				paramName=ResManager.loadKDString("默认git地址","ParameterConsolePlugin_20",BOS_PARAMETER);
				break;
			default:
				paramName=paramKey;
		}
		return paramName;
	}

	/**
	 * Builds the show parameter that embeds a parameter form in the given panel, passing org, book
	 * ids, cloud and app ids as custom parameters; a null view type defaults to "15".
	 */
	protected ParameterShowParameter getAppParameterFormShowParameter(String panel, String formId, long orgId, long acctBookId, long acctingBookId, String viewType, String cloudId, String appId) {
		ParameterShowParameter showParameter = new ParameterShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(panel);
		showParameter.setFormId(formId);
		showParameter.setCustomParam("orgid", orgId);
		showParameter.setCustomParam("acctbookid", acctBookId);
		showParameter.setCustomParam("acctingbookid", acctingBookId);
		showParameter.setCustomParam("paramcloudid", cloudId);
		showParameter.setCustomParam("paramappid", appId);
		showParameter.setCustomParam("viewtype", viewType == null ? "15" : viewType);
		showParameter.setHasRight(true);
		return showParameter;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// The "APPCACHE_PARAM_VALID" event key holds an AppParamValidInfo as JSON; if it cannot be
		// parsed the event is ignored.
		super.customEvent(e);
		//处理祺舰页的弹窗逻辑
		if(StringUtils.equals(e.getEventName(),"APPCACHE_PARAM_VALID")) {
			AppParamValidInfo paramValidInfo =null;
			String appValidJson = e.getKey();
			try {
				paramValidInfo = SerializationUtils.fromJsonString(appValidJson, AppParamValidInfo.class);
			}catch (Exception exp){
				log.error(exp);
			}
			if(paramValidInfo==null){
				return;
			}
			// "save" runs the transactional save here, while "syncparams" caches the raw JSON as
			// the message for the current app parameter page.
			if(BTNSAVE.equals(paramValidInfo.getItemKey())) {
				appParamSave();
			}else if(BT_SYNC_PARAMS.equals(paramValidInfo.getItemKey())){
				TabStatus tabStatus = getStatus();
				String appParamPageId = tabStatus.getAppParamPageId();
				ParameterUtils.cacheDisAppParamMsg(getView(), appValidJson,appParamPageId,BT_SYNC_PARAMS);

			}
		}
	}

	/**
	 * Runs the subclass save inside a required transaction; any exception is logged, marks the
	 * transaction for rollback and is rethrown to the caller.
	 */
	private void appParamSave() {
		// 在同一事务中保存
		try(TXHandle tx = TX.required()){
			try {
				save();
			} catch (Exception exp) {
				log.error(exp);
				// 出错时回滚事务
				tx.markRollback();
				throw exp;
			}
		}
	}

	/**
	 * Stores a message in the shared "bos" app cache under the key built from the page id and item
	 * key.
	 */
	protected final void putAppCacheSaveParam(String sysParamPageId,String itemKey,String appJsonMsg){
		AppCache.get("bos").put(buildAppCacheKeyParam(sysParamPageId,itemKey), appJsonMsg);
	}

}
