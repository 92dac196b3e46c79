/*
 * Runs the application parameter console: a tree of clouds and apps on the left, and on the right
 * an embedded parameter form, a custom-parameter grid, and organization and account-book
 * selectors. Clicking a tree node goes through the same steps whether it comes from the user, from
 * search or from the restored last selection. Those steps close open child pages, attach the bound
 * form id and account-book flag to the node on first use, resolve the view type and first
 * permitted organization, then open the parameter and custom pages and record their page ids in
 * the tab status. The page cache carries state between requests: the serialized tree, view type,
 * selected books, permitted org ids and search progress. Saving validates both child pages and
 * then writes them. Syncing copies chosen values from the current organization's stored parameters
 * to its subordinate organizations.
 */
package kd.bos.form.plugin.param;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamOpLogUtils;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterException;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 *
 * 应用参数控制台插件
 *
 */
public class AppParamConsolePlugin extends AbstractParamConsolePlugin implements TreeNodeClickListener,
        BeforeF7SelectListener, SearchEnterListener {

    private static final String HEADPANEL = "headpanel";
    private static final String SPLITCONTAINER = "splitcontainerap";
    private static final String FIELD_VIEWTYPE = "viewtype";
    /**
     * 账簿类型选择标识
     */
    protected static final String FIELD_ACTBOOK = "acctbook";
    /**
     * 核算账簿标识
     */
    protected static final String FIELD_ACCTINGBOOK = "acctingbook";
    /**
     * 账簿类型
     */
    private static final String SELECTED_ACCT_BOOK = "selectedAcctBook";
    /**
     * 核算账簿
     */
    private static final String SELECTED_ACCTING_BOOK = "selectedAcctingBook";
    /**
     * Fallback view type used wherever the page cache holds no view type yet, for example in
     * initialize, afterOrgPropChage, getFirstPermOrg and getTopOrgId.
     */
    private static final String DEFAULTVIEWTYPE = "15";
    /**
     * 上次切换视图状态key值
     */
    private static final String CACHEKEY_VIEWTYPE = "orgF7SelViewTreeType";
    /**
     * 缓存中是否含有视图类型的key值
     */
    private static final String HASVIEWTYPE = "hasViewType";
    /**
     * 公共参数ID
     */
    private static final String PUBLICPARAMETERID = "public_parameter";
    private static final String FULL_CONFIG_APP = "18XR3MJ0W0ET";
    protected static final String VISIBLE = "visible";
    protected static final String DEPLOYSTATUS = "deploystatus";
    /**
     * Page-cache key for the JSON-serialized root TreeNode. Every handler deserializes it, and
     * showView writes it back after attaching bound-parameter data to a node, so that data
     * survives between requests.
     */
    protected static final String TREENODECACHE = "treenodecache";
    /**
     * Suffix appended to the account id to form the local cache key that is cleared when
     * parameters of the root organization are synced.
     */
    private static final String COMMON_PARAMETERS = "_commonparameters";
    private static final String CLOUD = "CLOUD";
    private static final String CLOUD_L_CASE = "cloud";
    private static final String TAB_CUSTOM_PAGE_ID = "TAB_CUSTOM_PAGE_ID";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String ORGFIELD_ID = "orgField_id";
    private static final String CLOUDID = "cloudId";
    private static final String APPID = "appId";
    private static final String APP_U_CASE = "APP";
    private static final String APP_L_CASE = "app";
    private static final String HAS_FORM_PERM = "hasFormPerm";
    private static final String FNAME = "FNAME";
    private static final String FNUMBER = "FNUMBER";
    protected static final String PARAM_FORM_ID = "paramFormId";
    protected static final String PERM_ORG_IDS = "permOrgIds";
    private static final String FIELD_ID = "id";
    private static final String TREEVIEW_CONSOLE = "apptreeviewap";
    /**
     * Container key into which every app parameter form is opened; it is a mutable instance field
     * rather than a constant.
     */
    protected String TARGET_PANEL_KEY = "appcontenpanel";
    private static final String BT_GROUP_CTRL = "groupcontrol";
    private static final String BT_SYNC_PARAMS = "syncparams";
    /**
     * 参数集团管控控制台表单标识
     */
    private static final String BOS_PARAM_GC_CONSOLE = "bos_param_gc_console";
    private static final String OPEN_GC_PAGEID = "openGcPageid";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Listeners are attached on every request because this method runs for each plugin
        // instance; the org edit's view type is then rebuilt from the page cache values written by
        // setViewTypeData and setViewTypeName.
        TreeView tree = getControl(APP_TREEKEY);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners("acctbook");
        addClickListeners("acctingbook");
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);
        IPageCache pageCache = this.getPageCache();
        /**
         * 初始化组织编辑控件的视图类型
         */
        String isViewType = pageCache.get(HASVIEWTYPE);
        // Falls back to the default view type when no app with its own org function has been
        // selected yet.
        String viewType = pageCache.get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE :
                pageCache.get(CACHEKEY_VIEWTYPE);
        String viewTypeId = pageCache.get("viewTypeId");
        final OrgEdit edit = getControl(getShowOrgKey());
        edit.addBeforeF7SelectListener(this);
        // 设置orgEdit的viewType
        edit.setViewTypeCache(viewTypeId);
        // Only when HASVIEWTYPE was set by setViewTypeData and the cached type differs from the
        // default is an org function forced on the edit; if the flag was never set the org
        // function is cleared with null.
        if (StringUtils.isNotBlank(isViewType)) {
            if (!viewType.equals(DEFAULTVIEWTYPE)) {
                edit.setOrgFunc(viewType);
            }
        } else {
            edit.setOrgFunc(null);
        }

        // In OEM environments the account-book type selector is always hidden;
        // setViewTypeAndOrgStatus repeats this rule each time a node is shown.
        if (DevVerifyServiceHelper.isOEMEnv()) {
            getView().setVisible(false, FIELD_ACTBOOK);
        }
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The tab control may not exist on this form, so the null check keeps listener
        // registration from failing.
        Tab tab = this.getView().getControl("apptabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * 保存事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // A save is let through to the base handler only when the focused tree node is an app
        // node; otherwise the click is dropped without any message. Sync runs on the open
        // application parameter page. All other items go straight to the base handler.
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            if (!checkIsAppNode()) {
                return;
            }
        }
        if (BT_SYNC_PARAMS.equals(itemKey)) {
            IFormView parameterView = getAppView(getStatus().getAppParamPageId());
            if (parameterView != null) {
                IDataModel dataModel = parameterView.getService(IDataModel.class);
                syncParam((IParameterModel) dataModel, dataModel.getDataEntity());
            }
            return;
        }

        super.itemClick(evt);
    }

    /**
     * 检查是否是应用节点
     *
     * @return
     */
    boolean checkIsAppNode() {

        // Looks up the focused node id in the cached tree. It returns false when the tree was
        // never cached or the id is not found. The type check is a case-sensitive match on
        // lowercase "app", while showView compares node types ignoring case.
        TreeView treeView = getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();

        String rootJson = this.getPageCache().get(TREENODECACHE);
        if (StringUtils.isBlank(rootJson)) {
            return false;
        }

        TreeNode cloudAndAppTree = SerializationUtils.fromJsonString(rootJson, TreeNode.class);
        TreeNode treeNode = cloudAndAppTree.getTreeNode(focusNodeId);
        if (treeNode == null) {
            return false;
        }

        //应用节点
        if (APP_L_CASE.equals(treeNode.getType())) {
            return true;
        }

        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Limits the organization F7 list to the ids that getFirstPermOrg cached under
        // PERM_ORG_IDS. Nothing is filtered until showParameterForm has cached a parameter form
        // id.
        FormShowParameter showParameter = event.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            Object cachedId = getPageCache().get(PARAM_FORM_ID);
            if (cachedId == null) {
                return;
            }
            String ids = getPageCache().get(PERM_ORG_IDS);
            List<Long> orgIds = null;
            if (StringUtils.isNotBlank(ids)) {
                orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
            }
            QFilter f = new QFilter(FIELD_ID, "in", orgIds);
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    @Override
    protected TreeView getTreeView() {
        return getView().getControl(APP_TREEKEY);
    }

    /**
     * 保存
     */
    @Override
    protected void save() {
        // The boolean result of saveParam is not used here; the outcome reaches the app parameter
        // page through the cached message tip.
        saveParam();
    }

    @Override
    protected String getDispatchPageId() {
        // Custom events raised by the base class and by validBizAppParam are sent to the app
        // parameter page that is currently open.
        TabStatus tabStatus = this.getStatus();
        return tabStatus.getAppParamPageId();
    }

    /**
     * Runs the steps in a fixed order: validate the parameter form, check the custom parameters,
     * then write the app parameters and then the custom parameters. A failed check stops before
     * anything is written. Success posts a 3000 ms tip and failure posts a tip with no duration,
     * both keyed by the app page id and "save".
     */
    private boolean saveParam() {
        String msg = "";
        TabStatus tabStatus = this.getStatus();
        String appParamPageId = tabStatus.getAppParamPageId();
        String customPageId = tabStatus.getCustomPageId();
        IFormView parameterView = getAppView(appParamPageId);
        IFormView customView = getAppView(customPageId);
        // Both the page id and a resolvable view are required; a missing page or an unavailable
        // view falls through to the failure message.
        if (appParamPageId != null && parameterView != null) {
            IDataModel dataModel = parameterView.getService(IDataModel.class);
            DynamicObject dataEntity = dataModel.getDataEntity();

            if (!validate(parameterView, dataEntity, dataModel)) {
                return false;
            }

            if (!checkCustomParams(customView)) {
                return false;
            }

            IDataModel customModel = customView.getService(IDataModel.class);

            saveAppParam(dataModel);
            saveCustomParams(customModel);

            msg = ResManager.loadKDString("保存成功。", "ParameterConsolePlugin_2", BOS_PARAMETER, new Object[0]);
            AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Success, msg, null, 3000);
            putAppCacheSaveParam(appParamPageId, "save", SerializationUtils.toJsonString(appParamMsgTip));
            return true;
        }

        msg = ResManager
                .loadKDString("保存失败：请检查是否打开参数表单或检查操作权限。", "ParameterConsolePlugin_3", BOS_PARAMETER, new Object[0]);

        AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error, msg, null, null);
        putAppCacheSaveParam(appParamPageId, "save", SerializationUtils.toJsonString(appParamMsgTip));
        return false;
    }

    /**
     * Replaces the app's custom parameters as a whole. It snapshots the previous map, builds one
     * row per grid row (fresh generated number, sort equal to the row index, status "C", enable
     * "1"), deletes every stored row for the app id, saves the new rows and logs the before and
     * after maps. For example, three grid rows are saved with sort 0, 1 and 2. An empty grid
     * deletes all rows and saves none.
     */
    private void saveCustomParams(IDataModel dataModel) {
        DynamicObjectCollection entryentity = dataModel.getEntryEntity("entryentity");
        TreeView tree = this.getView().getControl(APP_TREEKEY);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        AppCustomParam appCustomParam = new AppCustomParam(focusNodeId);
        Map<String, String> preCusTomMap = parameterReaderService.loadAppCustomParameterFromCache(appCustomParam);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_customparam_app");
        List<DynamicObject> saveObjs = new ArrayList<>(10);
        for (int index = 0; index < entryentity.size(); index++) {
            DynamicObject dyObj = entryentity.get(index);
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("key", dyObj.get("key"));
            dynamicObject.set("number", ID.genStringId());
            dynamicObject.set("name", dyObj.get("name"));
            dynamicObject.set("value", dyObj.get("value"));
            dynamicObject.set("appid", focusNodeId);
            dynamicObject.set("sort", index);
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            saveObjs.add(dynamicObject);
        }

        // Deletion must come before the save; otherwise the earlier rows would remain alongside
        // the newly numbered ones.
        DeleteServiceHelper.delete("bos_customparam_app",
                new QFilter[] { new QFilter("appid", "=", focusNodeId) });
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        // Evicting the thread-cache entry makes the second load read the rows just saved instead
        // of the map cached earlier in this request, so the log shows the real change.
        ThreadCache.remove(ParameterReaderServiceImpl.getThreadCacheKey(appCustomParam));
        Map<String, String> nextCusTomMap = parameterReaderService.loadAppCustomParameterFromCache(appCustomParam);
        // The operation-log keyword is "appcustomparam_" followed by the number of the focused
        // app.
        String keyWord = "appcustomparam_" + AppMetadataCache.getAppInfo(focusNodeId).getNumber();
        addOpLog(focusNodeId, dataModel.getDataEntityType().getName(), keyWord, new HashMap<>(0),
                new HashMap<>(preCusTomMap), new HashMap<>(nextCusTomMap), null, null);
    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        // Returning to the app tab rebuilds or restores the tree and returns at once; the base and
        // custom tabs only switch the tab status kept by the base class.
        String tabKey = tabSelectEvent.getTabKey();
        //切换回到应用参数tab
        if ("tabpageapp".equals(tabKey)) {
            changeToAppTob();
            switchToAppTree();
            return;
        } else if ("baseparamtab".equals(tabKey)) {//切换到基础参数tab
            changeToBaseTob();
        }

        if ("customparamtab".equals(tabKey)) {//切换到应用自定义参数tab
            changeToCustomTob();
        }
    }

    private void showCustomPage() {
        // Opens the custom-parameter view inside "customparamfpanel" for the focused app id.
        // Administrators get the right granted directly; for everyone else the right is left at
        // the form's default. The page id is recorded so that saveParam, isDataChanged and
        // closeParameterForm can find the page later.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("customparamfpanel");
        showParameter.setFormId("bos_customparam_view");
        TreeView tree = this.getView().getControl(APP_TREEKEY);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        showParameter.setCustomParam(APPID, focusNodeId);

        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
            //管理员直接拥有权限
            showParameter.setHasRight(true);
        }

        this.getView().showForm(showParameter);
        setCustomPageId(showParameter);
    }

    private void switchToAppTree() {
        // The first visit builds the tree; later visits only restore panel visibility from the
        // cached tree and the tree control's own state.
        String treeNodeCache = this.getPageCache().get(TREENODECACHE);
        this.getView().setVisible(Boolean.TRUE, "appleftpanel", "apprightpanel");
        this.getView().setVisible(Boolean.FALSE, "sysleftpanel", "sysrightpanel");
        if (StringUtils.isBlank(treeNodeCache)) {
            final String level = "unit";
            final String visible = "all";
            final String deploystatus = "all";
            IPageCache pageCache = this.getPageCache();
            pageCache.put("level", level);
            pageCache.put("visible", visible);
            pageCache.put("deploystatus", deploystatus);
            TreeNode treeNode = this.buildRootNode();
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有授权含参数的应用，请授权后重新打开。", "AppParamConsolePlugin_5", BOS_PARAMETER,
                                new Object[0]));
            }

            // The tree must be cached before clickFirstCloudNode runs, because the click handler
            // deserializes the tree from this cache entry.
            this.getPageCache().put(TREENODECACHE, SerializationUtils.toJsonString(treeNode));
            // isInit must be set before the first click, because setViewTypeName writes the view
            // type name only after it is "true".
            pageCache.put("isInit", "true");
            TreeView tree = this.getView().getControl(APP_TREEKEY);
            tree.addNode(treeNode);
            tree.addTreeNodeClickListener(this);
            this.clickFirstCloudNode(treeNode);
            setSingleOrgView(false);
            return;
        }
        TreeNode treeNode = SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);
        List<TreeNode> children = treeNode.getChildren();

        if (CollectionUtils.isEmpty(children)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有授权含参数的应用，请授权后重新打开。", "AppParamConsolePlugin_5", BOS_PARAMETER,
                            new Object[0]));
        }

        Map<String, Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
        if (focusNode == null) {
            this.getView().setVisible(Boolean.FALSE, "apprightpanel");
            return;
        }
        // A focus node without an isParent entry is treated as a parent, so the right panel stays
        // hidden.
        Boolean isParent = Boolean.parseBoolean(String.valueOf(focusNode.getOrDefault("isParent", Boolean.TRUE)));
        if (isParent) {
            this.getView().setVisible(Boolean.FALSE, "apprightpanel");
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Both buttons open a single-select list whose close callback carries the field key as its
        // action id, so closedCallBack can tell the two apart.
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equalsIgnoreCase(FIELD_ACTBOOK)) {
            ListShowParameter para = ShowFormHelper.createShowListForm("bd_accountbookstype", true);
            para.setMultiSelect(false);
            CloseCallBack callback = new CloseCallBack("kd.bos.form.plugin.param.AppParamConsolePlugin", FIELD_ACTBOOK);
            para.setCloseCallBack(callback);
            getView().showForm(para);
        } else if (source.getKey().equalsIgnoreCase(FIELD_ACCTINGBOOK)) {
            ListShowParameter para = ShowFormHelper.createShowListForm("gl_accountbook", true);
            para.setMultiSelect(false);
            CloseCallBack callback = new CloseCallBack("kd.bos.form.plugin.param.AppParamConsolePlugin",
                    FIELD_ACCTINGBOOK);
            para.setCloseCallBack(callback);
            getView().showForm(para);
        }
    }

    /**
     * 选择账簿后的回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each selected row is cached as JSON before the field is set; the resulting
        // propertyChanged reads the id from that cached row. The account-book type field shows row
        // names and the accounting-book field shows row numbers, joined by spaces and trimmed.
        // With single selection the loop runs once; with more rows the last row would be the one
        // cached.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (FIELD_ACTBOOK.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            StringBuilder responser = new StringBuilder();
            for (ListSelectedRow row : rows) {
                responser.append(row.getName()).append(' ');
                getPageCache().put(SELECTED_ACCT_BOOK, SerializationUtils.toJsonString(row));
            }
            responser = new StringBuilder(responser.toString().trim());
            getModel().setValue(FIELD_ACTBOOK, responser.toString());
        } else if (FIELD_ACCTINGBOOK.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            StringBuilder responser = new StringBuilder();
            for (ListSelectedRow row : rows) {
                responser.append(row.getNumber()).append(' ');
                getPageCache().put(SELECTED_ACCTING_BOOK, SerializationUtils.toJsonString(row));
            }
            responser = new StringBuilder(responser.toString().trim());
            getModel().setValue(FIELD_ACCTINGBOOK, responser.toString());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Delegates to the string overload, which search also calls.
        treeNodeClick(evt.getNodeId().toString());
    }

    /**
     * 设置组织与库类型面板显隐
     *
     * @param appId
     * @param visible
     */
    private void setViewTypeAndOrgStatus(String appId, boolean visible) {
        // A blank app id (a cloud node, or no selection) hides the whole right panel. For an app,
        // the view type, org and head panel are shown, and the account-book type selector follows
        // the node's account-book flag. That selector is forced hidden in OEM environments and is
        // only touched when the model has the field.
        IFormView formView = this.getView();
        if (StringUtils.isBlank(appId)) {
            formView.setVisible(Boolean.FALSE, "apprightpanel");
        } else {
            formView.setVisible(Boolean.TRUE, FIELD_VIEWTYPE, getShowOrgKey(), HEADPANEL);
            DynamicProperty acctbook = getModel().getDataEntityType().getProperty(FIELD_ACTBOOK);
            if (acctbook != null) {
                if (DevVerifyServiceHelper.isOEMEnv()) {
                    visible = false;
                }

                formView.setVisible(visible, FIELD_ACTBOOK);
            }

        }
    }

    /**
     * Closes the system, app and custom parameter pages before a new node is shown, so stale child
     * pages do not stay open in the containers.
     */
    private void closeParameterForm() {

        TabStatus tabStatus = this.getStatus();
        closePage(tabStatus.getSysParamPageId());
        closePage(tabStatus.getAppParamPageId());
        closePage(tabStatus.getCustomPageId());

    }

    /**
     * Queues a client "closeWindow" action for the page; a null page id means that page was never
     * opened and is skipped.
     */
    private void closePage(String pageId) {
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", pageId);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("closeWindow", arg);
        }

    }

    /**
     * Handles three cases. With no cloud and no app it reuses the cached view type or the default
     * and reports no change. With a cloud only it returns false at once and leaves the view type
     * name untouched. With an app it takes the app's org function if it is non-blank, else the
     * default, caches it and compares it with the old value. For example, with an old value of
     * null and a blank org function, the default is cached and the result is true. HASVIEWTYPE is
     * set here but is never removed.
     */
    private boolean setViewTypeData(String cloudId, String appId) {
        String viewType = DEFAULTVIEWTYPE;
        IPageCache pageCache = this.getPageCache();
        String oldViewType = pageCache.get(CACHEKEY_VIEWTYPE);
        boolean viewTypeChange = false;
        if (StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)) {
            if (pageCache.get(CACHEKEY_VIEWTYPE) != null) {
                viewType = pageCache.get(CACHEKEY_VIEWTYPE);
            }
        } else if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) {
            return viewTypeChange;
        } else {
            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZAPP,
                    new QFilter[]{new QFilter("id", "=", appId)});
            if (bizApp != null && StringUtils.isNotBlank(bizApp.get("orgfunc"))) {
                viewType = bizApp.get("orgfunc").toString();
                pageCache.put(HASVIEWTYPE, "true");
            }

            pageCache.put(CACHEKEY_VIEWTYPE, viewType);
            viewTypeChange = !StringUtils.equals(oldViewType, viewType);
        }

        setViewTypeName(viewType);
        return viewTypeChange;
    }

    /**
     * 设置库类型名称
     *
     * @param viewType
     */
    private void setViewTypeName(String viewType) {
        // Writes the display name and viewTypeId only after the tree has been initialized.
        // initialize, getFirstPermOrg, getTopOrgId and showParameterForm read viewTypeId.
        if ("true".equals(this.getPageCache().get("isInit"))) {
            this.getModel().setValue(FIELD_VIEWTYPE, ParameterUtils.getViewTypeName(viewType));
            this.getPageCache().put("viewTypeId", viewType);
        }
    }

    /**
     * 确认回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id has the form "orgchange_<newOrg>_<oldOrg>" as built by chekIsDataChange,
        // so split[1] is the new org and split[2] the old one. For example, "orgchange_200_100"
        // splits into "orgchange", "200" and "100". While the org field is set, isDataChanged is
        // held at "false" so chekIsDataChange does not ask again; the flag is removed right after.
        // If the save fails, the field is set back to the old org.
        String acId = String.valueOf(messageBoxClosedEvent.getCallBackId());

        //保存后切换
        if (acId.contains("orgchange")) {
            String[] split = acId.split("_");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean res = saveParam();
                if (res) {
                    this.getPageCache().put("isDataChanged", "false");
                    String org = split[1];
                    long neworg = Long.parseLong(org);
                    this.getModel().setValue(getShowOrgKey(), neworg);
                    this.getPageCache().remove("isDataChanged");
                } else {
                    this.getModel().setValue(getShowOrgKey(), split[2]);
                    this.getView().updateView(getShowOrgKey());
                }
            } else {
                this.getPageCache().put("isDataChanged", "false");
                String org = split[1];
                long neworg = Long.parseLong(org);
                this.getModel().setValue(getShowOrgKey(), neworg);
                this.getPageCache().remove("isDataChanged");
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The org branch reopens the parameter form for a changed organization. The text branch
        // reopens it with new account-book or accounting-book ids. Both use the form id cached by
        // showParameterForm.
        IDataEntityProperty property = e.getProperty();
        String paramFormId = this.getPageCache().get(PARAM_FORM_ID);
        //组织切换时刷新右侧参数表单
        if (property instanceof OrgProp) {
            long orgId;
            Object newOrg = e.getChangeSet()[0].getNewValue();
            Object oldOrg = e.getChangeSet()[0].getOldValue();
            // A cleared org is put back to its old value and the form reopens with the first
            // permitted org. An old value of null (the first fill) or an unchanged id ends the
            // handler. Ids are compared as Long or, for DynamicObject values, through their first
            // property.
            if (newOrg == null) {
                this.getModel().setValue(getShowOrgKey(), oldOrg);
                orgId = this.getFirstPermOrg(paramFormId);
            } else {
                if (oldOrg == null) {
                    return;
                }

                if (newOrg instanceof Long) {
                    orgId = (Long) newOrg;
                    if (orgId == (Long) oldOrg) {
                        return;
                    }
                } else {
                    DynamicObject obj = (DynamicObject) newOrg;
                    orgId = obj.getLong(0);
                    if (orgId == ((DynamicObject) oldOrg).getLong(0)) {
                        return;
                    }
                }
            }

            long oldOrgId = 0L;
            if (oldOrg instanceof Long) {
                oldOrgId = (Long) oldOrg;
            } else {
                oldOrgId = ((DynamicObject) oldOrg).getLong("id");
            }

            if (chekIsDataChange(property, orgId, oldOrgId)) {
                return;
            }
            afterOrgPropChage(paramFormId, orgId);
        }

        // Clearing or changing either book field reopens the form for the selected org, which
        // getSelectedOrgId reads from the org's master id.
        if (property instanceof TextProp && (property.getName().equals(FIELD_ACTBOOK) || property.getName()
                .equals(FIELD_ACCTINGBOOK))) {
            Long orgId = getSelectedOrgId();
            if (orgId == null) {
                return;
            }

            Object newAcctBook = e.getChangeSet()[0].getNewValue();
            Object oldAcctBook = e.getChangeSet()[0].getOldValue();
            String pName = e.getProperty().getName();
            // A null new value ends the handler; afterOrgPropChage sets both book fields to null,
            // so its reset does not reopen the form a second time.
            if (newAcctBook == null) {
                return;
            }

            String newAcctBookStr = null;
            if (newAcctBook instanceof String) {
                newAcctBookStr = (String) newAcctBook;
                if (newAcctBookStr.equals(oldAcctBook)) {
                    return;
                }
            }
            long acctBookId = 0L;
            String selectAcctbook = this.getPageCache().get(SELECTED_ACCT_BOOK);
            // A blank new value for the changed field removes that field's cached selection, so
            // its id stays 0; the other field's cached selection still supplies its id. For
            // example, clearing the accounting-book field gives acctingBookId 0 while acctBookId
            // still comes from the cached row.
            if (StringUtils.isNotBlank(selectAcctbook)) {
                //如果清除，移除缓存，后续查询id为0
                if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACTBOOK.equals(pName)) {
                    this.getPageCache().remove(SELECTED_ACCT_BOOK);
                    selectAcctbook = this.getPageCache().get(SELECTED_ACCT_BOOK);
                }

                if (null != selectAcctbook) {
                    ListSelectedRow selectedRow = SerializationUtils
                            .fromJsonString(selectAcctbook, ListSelectedRow.class);
                    Object acctBookObj = selectedRow.getPrimaryKeyValue();
                    if (acctBookObj != null) {
                        acctBookId = (long) acctBookObj;
                    }
                }
            }

            long acctingBookId = 0L;
            String seleAcctingBook = this.getPageCache().get(SELECTED_ACCTING_BOOK);
            if (StringUtils.isNotBlank(seleAcctingBook)) {
                //如果清除，移除缓存，后续查询id为0
                if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACCTINGBOOK.equals(pName)) {
                    this.getPageCache().remove(SELECTED_ACCTING_BOOK);
                    seleAcctingBook = this.getPageCache().get(SELECTED_ACCTING_BOOK);
                }
                if (null != seleAcctingBook) {
                    ListSelectedRow selectedRow = SerializationUtils
                            .fromJsonString(seleAcctingBook, ListSelectedRow.class);
                    Object acctingBookObj = selectedRow.getPrimaryKeyValue();
                    if (acctingBookObj != null) {
                        acctingBookId = (long) acctingBookObj;
                    }
                }
            }

            // The view type, cloud id and app id are taken from the current cache and tree focus,
            // so the reopened form matches the node being shown.
            String viewType =
                    this.getPageCache().get(CACHEKEY_VIEWTYPE) == null ?
                            DEFAULTVIEWTYPE :
                            this.getPageCache().get(CACHEKEY_VIEWTYPE);
            Map<String, String> ids = getCloudAndAppId();
            ParameterShowParameter parameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, paramFormId, orgId,
                    acctBookId, acctingBookId, viewType, ids.get(CLOUDID), ids.get(APPID));
            if (parameter != null) {
                this.getView().showForm(parameter);
                setAppParamPageId(parameter);//set appParamPageId
            }

        }
    }

    /**
     * 切换组织的时检测数据是否有改变
     *
     * @param property
     * @param orgId
     * @param oldOrgId
     * @return
     */
    boolean chekIsDataChange(IDataEntityProperty property, long orgId, long oldOrgId) {
        // A pending prompt is shown only when isDataChanged is not "false" and the current data
        // differs from what is stored. The org field is reset to the old org with initValue and a
        // confirmation is shown. Returning true means the switch is waiting for confirmCallBack.
        if (!"false".equals(this.getPageCache().get("isDataChanged"))) {
            if (this.isDataChanged(oldOrgId, 0L)) {//数据改变
                this.getModel().initValue(property.getName(), oldOrgId);
                ConfirmCallBackListener listener = new ConfirmCallBackListener(
                        "orgchange_" + String.valueOf(orgId) + "_" + oldOrgId, AppParamConsolePlugin.class.getName());
                this.getView().showConfirm(
                        ResManager.loadKDString("数据已修改，是否保存？", "AppParamConsolePlugin_6", BOS_PARAMETER,
                                new Object[0]), MessageBoxOptions.OKCancel, listener);
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Needs both child views and their entities, and the parameter page must have set
     * "checkDataChanged" to "true"; otherwise no change is reported. The current entity is
     * compared with the stored parameters of the previous org and the given accounting-book id.
     */
    private boolean isDataChanged(long oldOrgId, long acctingBookId) {
        TabStatus tabStatus = this.getStatus();
        String appParamPageId = tabStatus.getAppParamPageId();
        String customPageId = tabStatus.getCustomPageId();
        IFormView parameterView = getAppView(appParamPageId);
        IFormView customView = getAppView(customPageId);

        if (parameterView != null && customView != null) {
            IDataModel dataModel = parameterView.getService(IDataModel.class);
            IDataModel customModel = customView.getService(IDataModel.class);
            DynamicObject dataEntity = dataModel.getDataEntity();
            DynamicObject customModelDataEntity = customModel.getDataEntity();
            if (dataEntity != null && customModelDataEntity != null) {
                if (!"true".equals(parameterView.getPageCache().get("checkDataChanged"))) {
                    return false;
                }
                // Both sides are turned into JSON and back, so they are compared in the same
                // serialized form rather than as live entity values.
                Map<String, Object> currMap = (Map<String, Object>) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(getJsonStringMap(dataEntity)), Map.class);
                AppParam appParam = buildAppParam((IParameterModel) dataModel);
                //使用切换前的组织查询数据库中的参数
                appParam.setOrgId(oldOrgId);
                appParam.setAcctingBookId(acctingBookId);
                DynamicObject dbDym = parameterReaderService.getSystemParameter(appParam);
                Map<String, Object> dbMap = (Map<String, Object>) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(getJsonStringMap(dbDym)), Map.class);
                return !currMap.equals(dbMap);
            }

            return false;
        }
        return false;
    }

    /**
     * Reopens the parameter form for the new org with both book ids 0, then clears the book
     * fields. The account-book type field is cleared only when the app has account books enabled.
     */
    protected void afterOrgPropChage(String paramFormId, long orgId) {
        // 获取当前选中视角
        String viewType =
                this.getPageCache().get(CACHEKEY_VIEWTYPE) == null ?
                        DEFAULTVIEWTYPE :
                        this.getPageCache().get(CACHEKEY_VIEWTYPE);

        Map<String, String> ids = getCloudAndAppId();
        ParameterShowParameter parameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, paramFormId, orgId, 0, 0,
                viewType, ids.get(CLOUDID), ids.get(APPID));
        if (parameter != null) {
            this.getView().showForm(parameter);
            setAppParamPageId(parameter);//set appParamPageId
        }

        if (enableAcctBook(ids.get(CLOUDID), ids.get(APPID))) {
            getModel().setValue(FIELD_ACTBOOK, null);
        }
        getModel().setValue(FIELD_ACCTINGBOOK, null);
    }

    /**
     * 从树里获取当前选中的节点的cloudId和appId
     */
    private Map<String, String> getCloudAndAppId() {
        // A focused parent node supplies the cloud id and any other focused node supplies the app
        // id. With no focus, the app comes from the "appId" custom parameter (taken as an app
        // number and resolved with getAppId) or else from the form's own app number (resolved with
        // getId).
        TreeView treeView = this.getControl(APP_TREEKEY);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        Map<String, String> result = new HashMap<>();
        if (focusNode != null) {
            if (Boolean.TRUE.equals(focusNode.get("isParent"))) {
                result.put("cloudId", focusNode.get("id").toString());
                result.put("appId", null);
            } else {
                //选中节点不是云节点，则云id给null
                result.put("cloudId", null);
                //应用id取选中节点的id
                result.put("appId", focusNode.get("id").toString());
            }
        } else {
            //没有选中节点，则云id给null
            result.put("cloudId", null);
            //应用id取表单参数
            String appnumber = (String) this.getView().getFormShowParameter().getCustomParam("appId");
            if (StringUtils.isNotBlank(appnumber)) {
                AppInfo app = AppMetadataCache.getAppInfo(appnumber);
                result.put("appId", app.getAppId());
            } else {
                appnumber = this.getView().getFormShowParameter().getAppId();
                AppInfo app = AppMetadataCache.getAppInfo(appnumber);
                result.put("appId", app.getId());
            }
        }
        return result;
    }

    /**
     * 展示参数界面
     *
     * @param formId 表单Id
     */
    private void showParameterForm(long orgId, String formId, String cloudId, String appId) {

        // A blank form id leaves the page unchanged. Model writes are wrapped in beginInit and
        // endInit, so setting the org and book fields here does not run propertyChanged; the
        // fields are then refreshed with explicit updateView calls.
        if (StringUtils.isBlank(formId)) {
            return;
        }

        IDataModel model = getModel();

        model.beginInit();

        model.setValue(this.getShowOrgKey(), orgId);

        DynamicProperty acctbook = model.getDataEntityType().getProperty(FIELD_ACTBOOK);
        DynamicProperty acctingbook = model.getDataEntityType().getProperty(FIELD_ACCTINGBOOK);
        Object acctBookNumber = null;
        Object acctingBookNumber = null;
        // Book fields are filled only when the app has account books enabled and the model has at
        // least one of the two fields; the stored account-book type id is turned into its name and
        // the stored accounting-book id into its number.
        if (enableAcctBook(cloudId, appId)) {
            if (acctbook != null || null != acctingbook) {
                String viewTypeId = this.getPageCache().get("viewTypeId");
                acctBookNumber = ParameterReader.queryAcctBookId(cloudId, appId, viewTypeId, orgId);
                Object acctBookId = querryAcctBookStype(acctBookNumber);
                model.setValue(FIELD_ACTBOOK, acctBookId);
                AppParam queryParam = new AppParam(cloudId, appId, viewTypeId, orgId, 0L, 0L);
                Map<String, Long> abMap = ParameterReader.queryAcctBook(queryParam);
                if (null != abMap) {
                    acctingBookNumber = abMap.get("FACCTINGBOOKID");
                    List<String> acctingBook = querryAcctingBooks(abMap.get("FACCTINGBOOKID"));
                    model.setValue(FIELD_ACCTINGBOOK, acctingBook);
                }
            }
        }

        model.endInit();
        getView().updateView(getShowOrgKey());
        getView().updateView(FIELD_ACTBOOK);
        getView().updateView(FIELD_ACCTINGBOOK);

        // The form id is cached before the form is shown; beforeF7Select does nothing until this
        // key exists.
        this.getPageCache().put(PARAM_FORM_ID, formId);

        String viewTye = this.getPageCache().get(CACHEKEY_VIEWTYPE) == null ?
                DEFAULTVIEWTYPE :
                this.getPageCache().get(CACHEKEY_VIEWTYPE);
        long accountBookId = acctBookNumber == null ? 0 : (long) acctBookNumber;
        long acctingBookId = acctingBookNumber == null ? 0 : (long) acctingBookNumber;
        ParameterShowParameter showParameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, formId, orgId,
                accountBookId, acctingBookId, viewTye, cloudId, appId);
        // The app parameter page id is recorded first, then the custom page is opened; saveParam
        // needs both ids.
        this.getView().showForm(showParameter);
        setAppParamPageId(showParameter);//set appParamPageId

        showCustomPage();
    }

    /**
     * Empty hook that showView calls when setViewTypeData reports a changed view type.
     */
    protected void viewChange() {

    }

    /**
     * Starts from the root org of the cached view type. Missing form metadata is rethrown as a
     * ParameterException with a readable message. The app id comes from the form's app number, or
     * from the form metadata if that lookup throws, and stays null when there is no app number. A
     * null permission result returns the root org without caching anything. Otherwise the org ids
     * of the view type that the user has rights on are cached for beforeF7Select.
     */
    protected long getFirstPermOrg(String formId) {
        long orgId = this.getTopOrgId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        MainEntityType met;
        try {
            met = EntityMetadataCache.getDataEntityType(formId);
        } catch (KDException e) {
            String exceptionMsg = String.format(ResManager.loadKDString("应用绑定的参数表单%s不存在，请检查。", "ParamCopySelectParamPlugin_0",
                    "bos-parameter", new Object[0]), formId);
            throw new ParameterException(e, e.getErrorCode(), exceptionMsg, new Object[0]);
        }

        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        HasPermOrgResult result = PermissionServiceHelper
                .getAllPermOrgs(userId, appid, formId, "47150e89000000ac");
        if (result == null) {
            return orgId;
        }
        String cacheViewType = this.getPageCache().get("viewTypeId");
        String useOrgFunc = StringUtils.isBlank(cacheViewType) ? DEFAULTVIEWTYPE : cacheViewType;
        List<Long> viewTypeAllOrgIds = OrgUnitServiceHelper.getAllOrg(useOrgFunc);
        if (!result.hasAllOrgPerm()) {
            viewTypeAllOrgIds.retainAll(result.getHasPermOrgs());
        }
        this.getPageCache().put(PERM_ORG_IDS, SerializationUtils.toJsonString(viewTypeAllOrgIds));
        if (orgId == ParameterOrgUtils.getVirtualRootOrg().getOrgId()) {
            return orgId;
        }

        // Keeps the root org when it is in the list or the list is empty; otherwise uses the first
        // listed id. For example, a root of 1 with list [5, 7] gives 5, and with list [1, 5] gives
        // 1.
        return !viewTypeAllOrgIds.isEmpty() && !viewTypeAllOrgIds.contains(orgId) ? viewTypeAllOrgIds.get(0) : orgId;
    }

    /**
     * Indexes the node and its descendants by id, down to depth 10, then attaches a [formId,
     * actBookEnable] list as data to the matching node. Lookup is by app id for app nodes, by
     * cloud id for cloud nodes, and otherwise by the public-parameter node, where every object
     * writes the same node so the last one wins. showView reads index 0 as the form id and index 1
     * as the account-book flag.
     */
    private void queryBindParameter(TreeNode node) {
        Map<String, TreeNode> nodeIds = new HashMap<>();
        node.iterate(10, n -> {
            nodeIds.put(n.getId(), n);
        });
        if (APP_U_CASE.equalsIgnoreCase(node.getType())) {
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, node.getId());
            if (params != null && !params.isEmpty()) {
                Iterator<ParamPublishObject> iterator = params.iterator();

                while (iterator.hasNext()) {
                    ParamPublishObject param = iterator.next();
                    nodeIds.get(param.getAppId()).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        } else if (CLOUD.equalsIgnoreCase(node.getType())) {
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(node.getId(), null);
            if (params != null && !params.isEmpty()) {
                Iterator<ParamPublishObject> iterator = params.iterator();

                while (iterator.hasNext()) {
                    ParamPublishObject param = iterator.next();
                    nodeIds.get(param.getCloudId()).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        } else {
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, null);
            if (params != null && !params.isEmpty()) {
                Iterator<ParamPublishObject> iterator = params.iterator();

                while (iterator.hasNext()) {
                    ParamPublishObject param = iterator.next();
                    nodeIds.get(PUBLICPARAMETERID).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        }

    }

    /**
     * Names the root "/biz" and opens it. It keeps only clouds and apps enabled in the console
     * table, and apps must also have deploy status "2".
     */
    protected TreeNode buildRootNode() {
        TreeNode root = this.getCloudAndAppTree();
        if (root != null) {
            root.setId("/biz");
            root.setText(ResManager.loadKDString("分类", "ParameterConsolePlugin_5", BOS_PARAMETER, new Object[0]));
            root.setParentid("");
            root.setIsOpened(true);
            List<String> clouds = getExistCloudApps(true);
            List<String> apps = getExistCloudApps(false);
            Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP,
                    new QFilter[] { new QFilter("id", "in",
                            apps).and(new QFilter("deploystatus", "=", "2")) });
            this.filterCloudAndApp(root, clouds, bizApps);
        }

        return root;
    }

    /**
     * The public-parameter node is never filtered. Apps are removed when they are not among the
     * loaded deployed apps or are in the hidden set; kept apps get their app number as long
     * number, which search matches against. A cloud is removed only when it ends up with no apps
     * and is not itself enabled, so an enabled cloud whose apps were all removed stays as an empty
     * node.
     */
    private void filterCloudAndApp(TreeNode root, List<String> clouds, Map<Object, DynamicObject> apps) {
        Set<String> hideAppIds = getHideAppIds();
        if (root.getChildren() != null) {
            Iterator<TreeNode> cloudit = root.getChildren().iterator();

            while (cloudit.hasNext()) {
                TreeNode cloud = cloudit.next();
                if (cloud.getId().equalsIgnoreCase(PUBLICPARAMETERID)) {
                    continue;
                }
                Iterator<TreeNode> appit = cloud.getChildren().iterator();

                while (appit.hasNext()) {
                    TreeNode app = appit.next();
                    String appId = app.getId();
                    if (!apps.containsKey(appId)) {
                        appit.remove();
                    } else if (hideAppIds.contains(appId)) {
                        appit.remove();
                    } else {
                        DynamicObject dynamicObject = apps.get(appId);
                        String number = dynamicObject.getString("number");
                        app.setLongNumber(number);
                    }
                }

                if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                    cloudit.remove();
                }
            }
        }

    }

    /**
     * 参数树中隐藏的应用
     *
     * @return
     */
    public static Set<String> getHideAppIds() {
        // Returns a fixed set of app ids excluded from the tree, with one more id added in OEM
        // environments.
        Set<String> hideAppIds = new HashSet<>(3);

        hideAppIds.add("83bfebc8000037ac");
        hideAppIds.add("TV3/VDJ86RC");
        hideAppIds.add("83bfebc800003dac");
        hideAppIds.add("W3NF+MX967M");

        if (DevVerifyServiceHelper.isOEMEnv()) {
            //OEM环境下额外隐藏的应用
            hideAppIds.add("198I/T67QJ+P");
        }

        return hideAppIds;
    }

    /**
     * 查询系统参数控制台中已启用的云或应用ID
     *
     * @param isCloud
     * @return
     */
    private List<String> getExistCloudApps(boolean isCloud) {
        // Returns distinct ids from enabled console rows, dropping blank ones. The only text
        // spliced into the SQL is one of two fixed column names chosen by the flag.
        List<String> result = new ArrayList<>();
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }

        String sql = "select distinct " + field + " from t_bas_sysparaconsole"
                + " where FENABLED =\'1\'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (systems != null) {
            for (int i = 0; i < systems.size(); ++i) {
                String system = systems.get(i).getString(0);
                if (StringUtils.isNotBlank(system)) {
                    result.add(system);
                }
            }
        }

        return result;
    }

    //选中并点击初始节点
    protected void clickFirstCloudNode(TreeNode root) {
        // With no clouds the right panel is hidden. Otherwise the starting node is the user's last
        // selection (or the first cloud), replaced by the node named in switchToApp when that
        // parameter is present. The node is focused, its parent expanded and a click raised.
        TreeView tree = this.getView().getControl(APP_TREEKEY);
        List<TreeNode> cloudNodes = root.getChildren();
        if (CollectionUtils.isEmpty(cloudNodes)) {
            this.getView().setVisible(Boolean.FALSE, "apprightpanel");
        } else {
            TreeNode firstNode = cloudNodes.get(0);
            firstNode = getUserSelectedNode(root);
            firstNode = getCustomInitApp(root, firstNode);
            tree.focusNode(firstNode);
            tree.expand(firstNode.getParentid());
            tree.treeNodeClick(root.getId(), firstNode.getId());
        }
    }

    /**
     * Resolves the switchToApp app number to an app id; if it cannot be found or the lookup
     * throws, it falls back to the first cloud node. The parameter is removed afterwards so it
     * only applies on the first opening.
     */
    private TreeNode getCustomInitApp(TreeNode root, TreeNode firstNode) {
        Object switchToApp = this.getView().getFormShowParameter().getCustomParam("switchToApp");
        if (StringUtils.isNotBlank(switchToApp)) {
            try {
                String bizAppId = BizAppServiceHelp.getAppIdByAppNumber((String) switchToApp);
                TreeNode appNode = root.getTreeNode(bizAppId);
                if (appNode != null) {
                    firstNode = appNode;
                } else {
                    firstNode = root.getChildren().get(0);
                }
            } catch (Exception e) {
                log.error(e);
                firstNode = root.getChildren().get(0);
            }

            this.getView().getFormShowParameter().getCustomParams().remove("switchToApp");
        }

        return firstNode;
    }

    /**
     * Reads the setting that treeNodeClick saves as paramType "app" and selectedNodeId, and
     * searches for that node down to depth 10. A missing, non-app or stale setting falls back to
     * the first cloud node.
     */
    private TreeNode getUserSelectedNode(TreeNode root) {
        String setting = UserConfigServiceHelper
                .getSetting(RequestContext.get().getCurrUserId(), "last_selected_param");
        if (!StringUtils.isEmpty(setting)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(setting, Map.class);
            Object type = map.get("paramType");
            Object nodeId = map.get("selectedNodeId");
            if (type instanceof String && "app".equals(type) && null != nodeId) {
                String id = (String) nodeId;
                TreeNode node = root.getTreeNode(id, 10);
                if (null == node) {
                    return root.getChildren().get(0);
                } else {
                    return node;
                }
            } else {
                return root.getChildren().get(0);
            }
        } else {
            return root.getChildren().get(0);
        }
    }

    @Override
    protected AppParam buildAppParam(IParameterModel model) {
        AppParam appParam = super.buildAppParam(model);
        IPageCache pageCache = this.getPageCache();
        long acctingBookId;
        String cloudId = model.getParamCloudId();
        String appId = model.getParamAppId();

        long acctBookId;
        if (!enableAcctBook(cloudId, appId)) {
            acctBookId = 0L;
        } else {
            acctBookId = model.getAcctBookId();
            String selectAcctbook = pageCache.get(SELECTED_ACCT_BOOK);
            if (StringUtils.isNotBlank(selectAcctbook)) {
                ListSelectedRow selectedRow = SerializationUtils
                        .fromJsonString(selectAcctbook, ListSelectedRow.class);
                Object acctBookObj = selectedRow.getPrimaryKeyValue();
                if (acctBookObj != null) {
                    acctBookId = (long) acctBookObj;
                }
            }
        }

        acctingBookId = model.getAcctingBookId();
        String seleAcctingBook = pageCache.get(SELECTED_ACCTING_BOOK);
        if (StringUtils.isNotBlank(seleAcctingBook)) {

            ListSelectedRow selectedRow = SerializationUtils
                    .fromJsonString(seleAcctingBook, ListSelectedRow.class);
            Object acctingBookObj = selectedRow.getPrimaryKeyValue();
            if (acctingBookObj != null) {
                acctingBookId = (long) acctingBookObj;
            }
        }

        appParam.setActBookId(acctBookId);
        appParam.setAcctingBookId(acctingBookId);
        return appParam;
    }

    /**
     * Fetches the cloud and app subsystem tree and filters both levels with TreeNodeFilter before
     * buildRootNode applies its own rules.
     */
    private TreeNode getCloudAndAppTree() {
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null,
                "app", true, true, true);
        this.filterCloudAndAppNodes(treeRoot);
        return treeRoot;
    }

    private void filterCloudAndAppNodes(TreeNode root) {
        List<TreeNode> cloudNodes = root.getChildren();
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);
        Iterator<TreeNode> cloudNodeIt = cloudNodes.iterator();

        while (cloudNodeIt.hasNext()) {
            TreeNode cloudNode = cloudNodeIt.next();
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (!CollectionUtils.isEmpty(appNodes)) {
                appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
                cloudNode.setChildren(appNodes);
            }
        }

    }

    /**
     * A null id gives null. A found type gives a one-element list with its name, and an unknown id
     * gives a list holding one empty string. The id is parsed from its string form, so a Long or a
     * numeric string both work.
     */
    private List<String> querryAcctBookStype(Object acctBookNumber) {
        if (acctBookNumber == null) {
            return null;
        } else {
            List<String> resultList = new ArrayList<>(1);
            QFilter f1 = new QFilter("id", "=", Long.parseLong(String.valueOf(acctBookNumber)));
            QFilter[] filters = { f1 };
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne("bd_accountbookstype", "name", filters);
            if (null != dynamicObject && null != dynamicObject.get("name")) {
                resultList.add(dynamicObject.get("name").toString());
                return resultList;
            } else {
                return Stream.of("").collect(Collectors.toList());
            }
        }
    }

    /**
     * Returns the numbers of enabled accounting books with the given id, read from the "fi" route,
     * or null when there is no id or no row.
     */
    private List<String> querryAcctingBooks(Long acctingBookNumber) {
        if (null == acctingBookNumber) {
            return null;
        }

        String sql = "SELECT FNUMBER FROM T_BD_ACCOUNTBOOKS"
                + " WHERE FENABLE=\'1\' AND FID=?";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FID", Types.BIGINT, acctingBookNumber));
        return DB.query(DBRoute.of("fi"),
                sql,
                params.toArray(new SqlParameter[params.size()]),
                resultSet -> {
                    List<String> nameList = new ArrayList<>(8);
                    while (resultSet.next()) {
                        nameList.add(resultSet.getString(FNUMBER));
                    }
                    if (CollectionUtils.isEmpty(nameList)) {
                        return null;
                    }
                    return nameList;
                });
    }

    /**
     * True only when a parameter publish object exists for the cloud and app and it has account
     * books enabled.
     */
    private boolean enableAcctBook(String cloudId, String appId) {
        ParamPublishObject publishObject = ParameterReader.getParameterObject(cloudId, appId);
        return null != publishObject && publishObject.isActBookEnable();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeView treeView = this.getControl(APP_TREEKEY);
        String searchText = searchEnterEvent.getText();
        String searchTextFormCache = this.getPageCache().get("searchText");
        String searchTextTimeString = this.getPageCache().get("searchText_time");
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String treeNodeFromCache = this.getPageCache().get(TREENODECACHE);
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        Iterator<TreeNode> cloudNodeIt = cloudNode.iterator();

        while (cloudNodeIt.hasNext()) {
            TreeNode tn = cloudNodeIt.next();
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }

        List<TreeNode> allNode = new ArrayList<>();
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);
        // searchText_time holds the index of the next match to show, not the number of presses.
        if (searchText.equals(searchTextFormCache)) {
            String searchDataString = this.getPageCache().get("searchData");
            List<TreeNode> listFormCache = null;
            if (searchDataString != null) {
                listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                if (!listFormCache.isEmpty()) {
                    TreeNode focusNode;
                    if (listFormCache.size() > searchTextTime) {
                        focusNode = listFormCache.get(searchTextTime);
                        treeView.focusNode(focusNode);
                        this.treeNodeClick(focusNode.getId());
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        focusNode = listFormCache.get(0);
                        treeView.focusNode(focusNode);
                        this.treeNodeClick(focusNode.getId());
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", "1");
                    }
                }
            }
        } else {
            List<TreeNode> list = new ArrayList<>();
            Iterator<TreeNode> allNodeIt = allNode.iterator();

            while (allNodeIt.hasNext()) {
                TreeNode node = allNodeIt.next();
                if (node.getText().contains(searchText) ||
                        String.valueOf(node.getLongNumber()).contains(searchText)) {
                    list.add(node);
                }
            }

            // A successful new search caches the text, the full match list and a next index of 1;
            // no match keeps the previous search state.
            if (list.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("搜索不到符合条件的数据。", "ParameterConsolePlugin_25", BOS_PARAMETER,
                                new Object[0]));
            } else {
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                this.treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                this.getPageCache().put("searchText", searchText);
                this.getPageCache().put("searchText_time", "1");
                this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }

    }

    /**
     * A click on the root only hides the right panel after closing the child pages. Any other node
     * is found down to depth 10, focused and shown. If showing fails, the user's saved selection
     * is cleared so the same failing node is not restored on the next opening. A
     * ParameterException becomes an error tip, while other KDExceptions are rethrown.
     */
    private void treeNodeClick(String nodeId) {
        if ("/biz".equals(nodeId)) {
            this.getView().setVisible(Boolean.FALSE, "apprightpanel");
        }

        this.closeParameterForm();
        this.getPageCache().put("nodeId", nodeId);
        TreeNode root = SerializationUtils
                .fromJsonString(this.getPageCache().get(TREENODECACHE), TreeNode.class);
        if (!root.getId().equalsIgnoreCase(nodeId)) {
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            TreeView tree = getControl(APP_TREEKEY);
            tree.focusNode(checkedNode);
            if (checkedNode == null) {
                return;
            }

            try {
                this.showView(nodeId, root, checkedNode);
            } catch (ParameterException e) {
                //清除用户配置
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "last_selected_param");
                this.getView().showErrorNotification(e.getErrorMsg());
                return;
            } catch (KDException e) {
                //清除用户配置
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "last_selected_param");
                throw e;
            }
            // After a successful show the app-custom tab is activated and the node is saved as the
            // user's last selection, which getUserSelectedNode reads.
            Tab tab = this.getView().getControl("apptabap");
            if (tab != null) {
                tab.activeTab(TabStatus.APP_CUSTOM_TAB[0]);
            }

            Map<String, String> map = new HashMap<>(2);
            map.put("paramType", "app");
            map.put("selectedNodeId", checkedNode.getId());
            //记录用户选择
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                    "last_selected_param", SerializationUtils.toJsonString(map));
        }

    }

    /**
     * Binding is attached lazily. Node data that is null, or a "cloud" or "app" type marker, means
     * the node has not been bound yet. The marker is moved into the node type, the binding is
     * queried and the tree is written back to the cache so later clicks reuse it.
     */
    private void showView(String nodeId, TreeNode root, TreeNode checkedNode) throws KDException {
        this.getView().setVisible(Boolean.TRUE, "apprightpanel");
        Object nodeData = checkedNode.getData();
        List<?> datas;
        if (null == nodeData || nodeData.equals("cloud") || nodeData.equals("app")) {
            if (null != nodeData) {
                checkedNode.setType((String) checkedNode.getData());
                checkedNode.setData(null);
            }

            this.queryBindParameter(checkedNode);
            this.getPageCache().put(TREENODECACHE, SerializationUtils.toJsonString(root));
        }

        datas = (List<?>) checkedNode.getData();

        String formId = datas == null ? null : datas.get(0).toString();
        Boolean visible = datas == null ? Boolean.FALSE : (Boolean) datas.get(1);
        String cloudId = null;
        String appId = null;
        // The cached current app node id is removed for any node that is not an app.
        if (!"APP".equalsIgnoreCase(checkedNode.getType())) {
            this.getPageCache().remove("app_curNodeId");
        }

        if ("CLOUD".equalsIgnoreCase(checkedNode.getType())) {
            cloudId = checkedNode.getId();
        } else if ("APP".equalsIgnoreCase(checkedNode.getType())) {
            // For apps other than the public-parameter node, the live binding is read again. A
            // different form id means the tree cache holds an outdated binding, so a tip is shown
            // and nothing opens.
            if (!"public_parameter".equals(nodeId)) {
                ParamPublishObject param = ParameterReader.getParameterObject(null, nodeId);
                if (null == param) {
                    return;
                }

                String paraObjNumber = param.getFormId();
                if (!paraObjNumber.equals(formId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前应用配置参数已经切换，请重新进入系统参数。",
                                    "ParameterConsolePlugin_14", BOS_PARAMETER,
                                    new Object[0]));
                    return;
                }
            }

            appId = checkedNode.getId();
            this.getPageCache().put("app_curNodeId", nodeId);
        }

        // Order matters: setViewTypeData sets viewTypeId before getFirstPermOrg reads it, and
        // getFirstPermOrg caches the permitted org ids before showParameterForm opens the form
        // with the chosen org.
        boolean isViewTypeChange = setViewTypeData(cloudId, appId);
        setViewTypeAndOrgStatus(appId, visible);
        if (!StringUtils.isBlank(formId)) {
            long orgId = this.getFirstPermOrg(formId);
            if (isViewTypeChange) {
                viewChange();
            }
            showParameterForm(orgId, formId, cloudId, appId);
        }
        setSingleOrgView(visible);

    }

    /**
     * 同步参数，同步当前组织下配置的参数的参数值到下级组织
     *
     * @param dataModel
     */
    void syncParam(IParameterModel dataModel, DynamicObject currDynamicObject) {
        // Sync needs a stored row for the current org with both book ids 0 and a non-null
        // group-control config. The config's sync flags pick the fields to copy, and the business
        // page can veto through validBizAppParam. When there is nothing to copy or there are no
        // subordinate orgs, a default log entry is written and success is shown without any
        // update.
        AppParam appParam = this.buildAppParam(dataModel);
        String viewType = appParam.getViewType();
        Long curOrgId = appParam.getOrgId();
        ParamPublishObject publishObject = parameterReaderService
                .getParameterObject(appParam.getCloudId(), appParam.getAppId());

        QFilter[] qFilters = new QFilter[6];
        qFilters[0] = new QFilter("FPARAMID", "=", publishObject.getId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        qFilters[4] = new QFilter("FORGID", "=", curOrgId);
        qFilters[5] = new QFilter("FPARAMCONFIG", "!=", null);
        //查询当前组织下是否有参数配置
        DynamicObjectCollection param =
                QueryServiceHelper.query("bos_svc_sysparameter", "FPARAMCONFIG", qFilters);
        if (param.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("无可同步的参数，请前往【集团管控】进行设置。", "AppParamConsolePlugin_2", BOS_PARAMETER,
                            new Object[0]));
            return;
        }

        DynamicObject dynamicObject = param.get(0);
        String fParamConfigJson = dynamicObject.getString("FPARAMCONFIG");
        if (StringUtils.isBlank(fParamConfigJson)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("无可同步的参数，请前往【集团管控】进行设置。", "AppParamConsolePlugin_2", BOS_PARAMETER,
                            new Object[0]));
            return;
        }

        SelectParamConfig selectParamConfig = SerializationUtils.fromJsonString(fParamConfigJson, SelectParamConfig.class);

        Map<String, Boolean> dbSyncParams = selectParamConfig.getSyncParams();
        //校验业务组件的同步参数实现
        if (validBizAppParam(selectParamConfig)) {
            return;
        }
        Map<String, Object> syncParamValueMap = getSyncParamValueMap(currDynamicObject, dbSyncParams);

        if (syncParamValueMap.isEmpty()) {
            this.addDefaultSyncSubLog();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步成功。", "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
            return;
        }

        List<Long> searchParentIds = new ArrayList<>(1);
        searchParentIds.add(curOrgId);
        // 根据父组织查所有的子孙组织ID
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, searchParentIds, false);
        if (CollectionUtils.isEmpty(orgIds)) {
            this.addDefaultSyncSubLog();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步成功。", "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
            return;
        }

        appParam.setParamId(publishObject.getId());
        appParam.setOrgId(curOrgId);

        // The success tip depends on the returned count; syncParamToSubOrg returns 1 when no
        // subordinate has stored parameters, so that case also reports success.
        int count = this.syncParamToSubOrg(currDynamicObject.getDataEntityType().getName(), appParam,
                syncParamValueMap, orgIds);

        if (count > 0) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步成功。", "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
        }
    }

    /**
     * Sends a "syncparams" event with the config to the app parameter page and reads back the
     * message it left. A message without a type is treated as an error with a generic text. An
     * error or warning is shown and returns true, which stops the sync; no message or any other
     * type lets the sync go on.
     */
    private boolean validBizAppParam(SelectParamConfig paramConfig) {
        String paramPageId = this.getDispatchPageId();
        AppParamValidInfo appParamValidInfo = new AppParamValidInfo(BT_SYNC_PARAMS, paramConfig, null);
        ParameterUtils.dispatchCustomEvent(this.getView(), paramPageId, appParamValidInfo, null);
        AppParamMsgTip disAppCacheInfo = ParameterUtils.getDisAppParamMsg(paramPageId, BT_SYNC_PARAMS);
        if (disAppCacheInfo != null && disAppCacheInfo.getMessageType() == null) {
            disAppCacheInfo = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
                    ResManager.loadKDString("操作失败，请查看日志。", "AbstractParamConsolePlugin_13", BOS_PARAMETER,
                            new Object[0]),
                    null, 3000);
        }
        if (disAppCacheInfo != null && (disAppCacheInfo.getMessageType() == AppParamMsgTip.MessageType.Error ||
                disAppCacheInfo.getMessageType() == AppParamMsgTip.MessageType.Warning)) {
            ParameterUtils.showDisAppParamMsg(this.getView(), disAppCacheInfo);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getSyncParamValueMap(DynamicObject currDynamicObject, Map<String, Boolean> dbSyncParams) {
        EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(currDynamicObject.getDataEntityType().getName(), MetaCategory.Entity),
                MetaCategory.Entity);
        DataEntityPropertyCollection properties = currDynamicObject.getDataEntityType().getProperties();
        // 当前组织下需同步字段的值
        Map<String, Object> syncParamValueMap = new HashMap<>(16);
        for (Map.Entry<String, Boolean> entry : dbSyncParams.entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            String fieldKey = entry.getKey();

            if (properties.containsKey(fieldKey)) {
                Object value = currDynamicObject.get(fieldKey);
                syncParamValueMap.put(fieldKey, value);
            } else {
                Field<?> field = entityMetadata.getFieldByKey(fieldKey);
                if (!(field instanceof TimeRangeField)) {
                    continue;
                }
                TimeRangeField timeRangeField = (TimeRangeField) field;
                String startDateFieldKey = timeRangeField.getStartDateFieldKey();
                String endDateFieldKey = timeRangeField.getEndDateFieldKey();
                if (properties.containsKey(startDateFieldKey)) {
                    syncParamValueMap.put(startDateFieldKey, currDynamicObject.get(startDateFieldKey));
                }

                if (properties.containsKey(endDateFieldKey)) {
                    syncParamValueMap.put(endDateFieldKey, currDynamicObject.get(endDateFieldKey));
                }
            }
        }
        return syncParamValueMap;
    }

    /**
     * 同步选中参数到下级组织
     *
     * @param paramFormId     参数表单
     * @param appParam        当前组织参数存储对象
     * @param syncParamValueMap 需要同步的字段集合
     * @param orgIds          下级组织
     * @return 更新的记录数
     */
    protected int syncParamToSubOrg(String paramFormId, AppParam appParam, Map<String, Object> syncParamValueMap,
                                    List<Long> orgIds) {
        // Loads stored rows of the subordinate orgs with both book ids 0 and non-null data. Each
        // non-blank row's data is merged with the synced values and queued for one batch update.
        // An empty result writes a default log and returns 1.
        QFilter[] qFilters = new QFilter[6];
        qFilters[0] = new QFilter("FPARAMID", "=", appParam.getParamId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        qFilters[4] = new QFilter("FORGID", "in", orgIds);
        qFilters[5] = new QFilter("FDATA", "!=", null);

        DynamicObjectCollection children =
                QueryServiceHelper.query("bos_svc_sysparameter", "forgid,fdata", qFilters);
        if (CollectionUtils.isEmpty(children)) {
            this.addDefaultSyncSubLog();
            return 1;
        }

        List<Object[]> updateList = new ArrayList<>(16);
        String updateSql =
                "UPDATE T_BAS_SYSPARAMETER SET fdata=? WHERE fparamid=? AND fviewtypeid=? AND forgid=? AND facctbookid=?" +
                        " AND facctingbookid=? ";

        List<Long> subOrgIds = new ArrayList<>(children.size());
        for (DynamicObject child : children) {
            String fdataJson = child.getString("FDATA");
            // 参数为空的组织没有必要去同步数据
            if (StringUtils.isBlank(fdataJson)) {
                continue;
            }
            long forgid = child.getLong("forgid");
            subOrgIds.add(forgid);
            String syncStr = this.getNewSynValueData(paramFormId, syncParamValueMap, fdataJson);

            kd.bos.db.SqlParameter[] sqlParams = new kd.bos.db.SqlParameter[6];
            sqlParams[0] = new kd.bos.db.SqlParameter("fdata", Types.VARCHAR, syncStr);
            sqlParams[1] = new kd.bos.db.SqlParameter("fparamid", Types.VARCHAR, appParam.getParamId());
            sqlParams[2] = new kd.bos.db.SqlParameter("fviewtypeid", Types.VARCHAR, appParam.getViewType());
            sqlParams[3] = new kd.bos.db.SqlParameter("forgid", Types.BIGINT, forgid);
            sqlParams[4] = new kd.bos.db.SqlParameter("facctbookid", Types.BIGINT, appParam.getActBookId());
            sqlParams[5] = new kd.bos.db.SqlParameter("facctingbookid", Types.BIGINT, appParam.getAcctingBookId());
            updateList.add(sqlParams);
        }

        //批量修改
        DB.executeBatch(DBRoute.basedata, updateSql, updateList);

        // After the batch update, the common-parameter cache is cleared when the source is the
        // parameter root org, and the parameter caches for the cloud and app are always cleared,
        // so readers see the new values.
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        //根组织参数同步时清除公共参数缓存
        if (null != appParam.getOrgId() && appParam.getOrgId().equals(rootOrgId)) {
            LocalCacheUtils.remove(RequestContext.get().getAccountId() + COMMON_PARAMETERS);
        }

        ParameterCache.removeParameter(appParam.getCloudId(), appParam.getAppId());
        ParameterCache.removeBatchParameter(appParam.getCloudId(), appParam.getAppId());

        this.addSyncSubLog(appParam.getOrgId(), syncParamValueMap, subOrgIds);
        // Returns the number of update statements queued, not the rows the database reports as
        // changed.
        return updateList.size();
    }

    /**
     * Logging failures are only recorded in the log, so a logging error cannot change the sync
     * outcome shown to the user.
     */
    private void addDefaultSyncSubLog() {
        try {
            ParamOpLogUtils.addLog(this.getView(), BT_SYNC_PARAMS,
                    new MultiLangEnumBridge("同步下级", "AppParamConsolePlugin_3", BOS_PARAMETER).getDescription(), "");
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The result text reads "crrOrgId:<id> syncParams:<json> subOrgIds:<json>" and is logged under
     * the "syncparams" operation; failures are swallowed like those of the default log.
     */
    private void addSyncSubLog(Long curOrgId, Map<String, Object> syncParamValueMap, List<Long> subOrgIds) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("crrOrgId:").append(curOrgId);
            builder.append(" syncParams:").append(SerializationUtils.toJsonString(syncParamValueMap));
            builder.append(" subOrgIds:").append(SerializationUtils.toJsonString(subOrgIds));
            ParamOpLogUtils.addLog(this.getView(), BT_SYNC_PARAMS,
                    new MultiLangEnumBridge("同步下级", "AppParamConsolePlugin_3", BOS_PARAMETER).getDescription(), null,
                    new MultiLangEnumBridge("结果：%s", "ParameterConsolePlugin_100", BOS_PARAMETER), builder.toString());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Rebuilds the subordinate org's stored JSON as an entity of the parameter form, overwrites
     * only the synced keys and serializes it back, so all its other values are kept.
     */
    private String getNewSynValueData(String paramFormId, Map<String, Object> synValue, String jsonString) {
        DynamicObject dynamicObject = kd.bos.param.ParameterUtils.serializeToDataEntity(jsonString, paramFormId);
        Iterator<Map.Entry<String, Object>> entryIt = synValue.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, Object> entry = entryIt.next();
            dynamicObject.set(entry.getKey(), entry.getValue());
        }

        return SerializationUtils.toJsonString(this.getJsonStringMap(dynamicObject));
    }

    /**
     * 根据组织面板的显隐设置系统参数的单组织视图上下文
     *
     * @param visible 组织面板是否可见
     */
    protected void setSingleOrgView(boolean visible) {
        // Passes the org panel visibility into the system-parameter single-org context of this
        // view.
        SingleOrgContextHelper.createSystemParamSingleOrgContext(this.getView(), visible);
    }

    /**
     * Field key of the organization selector; listeners, model writes and visibility changes all
     * go through this method.
     */
    protected String getShowOrgKey() {
        return "orgfield";
    }

    /**
     * Takes the root org of the view that belongs to the cached view type, or to the default type.
     * It falls back to the global root org when the org service returns no root for that view.
     */
    protected long getTopOrgId() {
        String cacheViewType = this.getPageCache().get("viewTypeId");
        String useOrgFunc = StringUtils.isBlank(cacheViewType) ? DEFAULTVIEWTYPE : cacheViewType;
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        long viewId = OrgUnitServiceHelper.getViewIdByType(useOrgFunc);
        List<Long> viewIds = new ArrayList<>(1);
        viewIds.add(viewId);
        Map<Long, Long> rootOrgIdMap = orgService.getRootOrgId(viewIds);
        Long rootOrg = rootOrgIdMap.get(viewId);
        if (rootOrg == null) {
            rootOrg = OrgUnitServiceHelper.getRootOrgId();
        }

        return rootOrg;
    }

    /**
     * Returns the master id of the selected org. It gives null when no org is selected or the
     * master id is not a Long.
     */
    protected Long getSelectedOrgId() {
        Long orgId = null;
        DynamicObject orgObj = (DynamicObject) this.getModel().getDataEntity().get(this.getShowOrgKey());
        if (orgObj == null) {
            return null;
        } else {
            Object masterId = orgObj.get("masterid");
            if (masterId instanceof Long) {
                orgId = (Long) masterId;
            }

            return orgId;
        }
    }

    /**
     * getView failures are logged, not thrown. When no view is returned, the page is fetched again
     * without plugins, which is enough for the data-model reads done by saveParam and
     * isDataChanged.
     */
    private IFormView getAppView(String appParamPageId) {
        IFormView view = null;

        try {
            view = this.getView().getView(appParamPageId);
        } catch (Exception e) {
            log.error(e);
        }

        if (view == null) {
            ParameterLog.info("view=null");
            view = this.getView().getViewNoPlugin(appParamPageId);
        }

        return view;
    }

}
