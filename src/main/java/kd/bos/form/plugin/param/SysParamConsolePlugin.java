/*
 * Drives the system-parameter tab of a parameter console. It loads the enabled parameter groups,
 * shows them as a tree, and opens the form bound to the clicked node inside the right-hand panel.
 * The node list is serialized to the page cache once, when the data is created. Every later click,
 * including a return to the tab, reads that cached list back by node id instead of querying again.
 * The id of the last opened node is also cached, so saving and tab switching act on that node's
 * form.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 系统参数
 */
public class SysParamConsolePlugin extends  AbstractParamConsolePlugin{


    /**
     * Page-cache key for the JSON list of tree nodes. buildTreeNode writes it and treeNodeClick
     * reads it.
     */
    private final static String TREENODE_CACHEKEY = "sysparam_treeNode";
    /**
     * Page-cache key for the id of the node whose form is currently open. It is set on every node
     * click and read by tabSelected and saveCustomParams.
     */
    private final static String CACHE_CUR_NODE = "sys_curNodeId";

    public void initialize() {
        super.initialize();
        // Registering this plugin as the tree's click listener is what routes user clicks into
        // treeNodeClick(TreeNodeEvent).
        TreeView tree = getControl("systreeviewap");
        tree.addTreeNodeClickListener(this);
        // Returning to the system tab reaches tabSelected only through this registration.
        Tab tab = getControl("apptabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    protected TreeView getTreeView() {
        return getControl("systreeviewap");
    }

    public void afterCreateNewData(EventObject e) {

        // Only the system panels stay visible on first display. The first group is then opened as
        // if clicked, so at least one enabled group must exist for get(0).
        this.getView().setVisible(Boolean.FALSE, "appleftpanel", "apprightpanel");

        List<TreeNode> treeNodes = buildTreeNode();
        TreeView tree = this.getView().getControl("systreeviewap");
        tree.addNodes(treeNodes);
        TreeNode firstNode = treeNodes.get(0);
        tree.focusNode(firstNode);
        //系统参数默认展开第一组
        treeNodeClick(firstNode.getId());
    }
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpagesys".equals(tabKey)) {
            // Returning to the system tab swaps panel visibility and reopens the node stored under
            // CACHE_CUR_NODE, so the right panel shows the same form as before.
            changeSysTob();
            this.getView().setVisible(Boolean.TRUE, "sysleftpanel", "sysrightpanel");
            this.getView().setVisible(Boolean.FALSE, "appleftpanel", "apprightpanel");
            String curNodeId = this.getPageCache().get(CACHE_CUR_NODE);
            treeNodeClick(curNodeId);
        }
    }

    @Override
    protected String getDispatchPageId() {
        // This is the page id recorded by setSysParamPageId when the current node's form was
        // shown.
        TabStatus tabStatus = this.getStatus();
        return tabStatus.getSysParamPageId();
    }


    @Override
    protected void save() {
        // The result reaches the caller only as a JSON message tip stored through
        // putAppCacheSaveParam, keyed by the page id. A failed validation returns without storing
        // any tip.
        String msg    = "";
        TabStatus tabStatus     = this.getStatus();
        String sysParamPageId   = tabStatus.getSysParamPageId();
        IFormView parameterView = getSysView(sysParamPageId);
        // The view is looked up before the null check on the page id. The error path therefore
        // covers both a missing id and a view that could not be found.
        if (null == sysParamPageId ||  null == parameterView) {
            msg = ResManager.loadKDString("保存失败：请检查是否打开参数表单或检查操作权限。", "ParameterConsolePlugin_3", "bos-parameter");
            AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error, msg, null, null);
            putAppCacheSaveParam(sysParamPageId, "save", SerializationUtils.toJsonString(appParamMsgTip));
            return;
        }

        // The model type chooses both the check and the storage path. Parameter models go through
        // validate and saveAppParam. Any other model is treated as a grid of custom parameters, so
        // the two if-chains must stay in step.
        IDataModel dataModel = parameterView.getService(IDataModel.class);
        DynamicObject dataEntity = dataModel.getDataEntity();
        if (dataModel instanceof IParameterModel) {
            if (!validate(parameterView, dataEntity, dataModel)) {
                return;
            }
        } else if (!checkCustomParams(parameterView)) {
            return;
        }

        if (dataModel instanceof IParameterModel) {
            super.saveAppParam(dataModel);
        } else if (!saveCustomParams(dataModel)) {
            return;
        }

        msg = ResManager.loadKDString("保存成功。", "ParameterConsolePlugin_2", "bos-parameter");
        AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Success, msg, null, null);
        putAppCacheSaveParam(sysParamPageId, "save", SerializationUtils.toJsonString(appParamMsgTip));
    }
    private IFormView getSysView(String sysParamPageId) {
        IFormView view = null;
        try {
            // Asking for the view with its plugins comes first. If that throws or yields null, the
            // plugin-less view for the same page id is used, and save handles a null result from
            // that as well.
            view = this.getView().getView(sysParamPageId);
        } catch (Exception e){
            log.error(e);
        }
        if (view == null) {
            ParameterLog.info("view=null");
            view = this.getView().getViewNoPlugin(sysParamPageId);
        }
        return view;
    }
    private boolean saveCustomParams(IDataModel dataModel) {
        // Replaces every bos_customparam row of the current node's group with the rows in the
        // grid. This happens under a distributed lock waited on for up to 1000 ms. Concurrent
        // saves therefore cannot interleave their delete and insert steps. Returns false when the
        // lock could not be had, so nothing was saved.
        CustomParam customParam = new CustomParam();
        String nodeId = getPageCache().get(CACHE_CUR_NODE);
        // Only this fixed node id gets a group number. For every other node the group number stays
        // unset, and that also leaves the log keyword below as "customparam".
        if ("1784724739740496896".equals(nodeId)) {
            customParam.setGroupNumber("kd_svc_customerparam");
        }
        DLock lock = null;
        boolean isLock = false;
        try {
            lock = DLock.create("bos_customparameter_save_lock");
            lock.fastMode();
            isLock = lock.tryLock(1000L);
            if (!isLock) {
                getView().showMessage(ResManager.loadKDString("系统繁忙，请稍后再试。", "PrtFontPlugin_10", "bos-print-business"));
                return false;
            }

            // This snapshot is taken before any write and becomes the "before" map in the
            // operation log.
            Map<String, String> preCustomMap = parameterReaderService.loadCustomParameterFromCache(customParam);

            DynamicObjectCollection entryentity = dataModel.getEntryEntity("entryentity");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_customparam");
            List<DynamicObject> saveObjs = new ArrayList<>(10);

            // Each grid row becomes a new record with a freshly generated number, status C, enable
            // 1, and the node id as its group. The group is parsed with Long.parseLong, so the
            // node id must be numeric.
            for (DynamicObject dyObj : entryentity) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("key", dyObj.get("key"));
                dynamicObject.set("number", ID.genStringId());
                dynamicObject.set("name", dyObj.get("name"));
                dynamicObject.set("value", dyObj.get("value"));
                dynamicObject.set("status", "C");
                dynamicObject.set("enable", "1");
                dynamicObject.set("group", Long.parseLong(nodeId));
                saveObjs.add(dynamicObject);
            }

            // The delete and the insert run in a new transaction so they commit or roll back
            // together. An exception marks the rollback and is rethrown, so nothing is logged or
            // reported as saved.
            try (TXHandle h = TX.requiresNew("cts_customparam_save")) {
                try {
                    DynamicObject[] load = BusinessDataServiceHelper.load("bos_customparam", "id", new QFilter[]{new QFilter("group", "=", Long.parseLong(nodeId))});
                    Object[] pkIds = Stream.of(load).map(DataEntityBase::getPkValue).toArray(Object[]::new);
                    DeleteServiceHelper.delete(dataEntityType, pkIds);
                    SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }

            // Dropping the thread-cache entry forces the next read to load the stored values, not
            // the snapshot cached earlier in this thread.
            ThreadCache.remove(ParameterReaderServiceImpl.getThreadCacheKey(customParam));
            Map<String, String> currCustomMap = parameterReaderService.loadCustomParameterFromCache(customParam);
            String keyword = "customparam";
            if ("kd_svc_customerparam".equals(customParam.getGroupNumber())) {
                keyword = customParam.getGroupNumber();
            }

            // Both parameter maps are copied into new HashMaps for the log. An empty map fills the
            // first map argument.
            addOpLog(dataModel.getDataEntityType().getAppId(), dataModel.getDataEntityType().getName(), keyword, new HashMap<>(0), new HashMap<>(preCustomMap), new HashMap<>(currCustomMap), null, null);
            return true;
        } finally {
            // The unlock runs only when tryLock succeeded. A timed-out attempt, which returned
            // early, never releases a lock it does not hold.
            if ((null != lock) && isLock) {
                lock.unlock();
            }
        }

    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        treeNodeClick(nodeId);
    }

    /**
     * The cached list is the JSON form of the TreeNodes, so node ids come back as plain values and
     * are compared as strings. The clicked id must be present, because get() is called on the
     * search result.
     */
    private void treeNodeClick(String nodeId) {
        String treeNodeStr = getPageCache().get(TREENODE_CACHEKEY);
        List<Map<String, Object>> treeNodeList = SerializationUtils.fromJsonString(treeNodeStr, List.class);
        //nodeId按字符串比较
        Map<String, Object> treeNode = treeNodeList.stream().filter(item->StringUtils.equals(nodeId, String.valueOf(item.get("id")))).findAny().get();
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) treeNode.get("data");
        String formId = (String)data.get("formId");

        FormShowParameter showParameter = getFormShowParameter(nodeId, data, formId);

        // The page id is recorded and the node cached before the form is shown. getDispatchPageId
        // and save depend on these values.
        setSysParamPageId(showParameter);
        this.getPageCache().put(CACHE_CUR_NODE, nodeId);
        this.getView().showForm(showParameter);
    }

    private FormShowParameter getFormShowParameter(String nodeId, Map<String, Object> data, String formId) {
        FormShowParameter showParameter;
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_formmeta", "bizappid,modeltype", new QFilter[]{new QFilter("number", "=", formId)});
        // Dynamic forms get a plain show parameter that carries only the group id and the isSys
        // flag. The org id and the plugin settings applied further down are skipped for them.
        if ("DynamicFormModel".equals(dynamicObject.getString("modeltype"))) {
            showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("sysrightpanel");
            // 树节点id，用于区分不同的树节点
            showParameter.setCustomParam("groupId", nodeId);
            // 树节点对应表单id
            showParameter.setFormId(formId);
            showParameter.setCustomParam("isSys", "true");
            showParameter.setHasRight(true);
            return showParameter;
        }
        Set<String> appFormIdSet = this.getAppFormIdSet();
        // Form ids listed in getAppFormIdSet are opened as application parameters of the app that
        // owns the form, using the root parameter org. Every other form id gets a
        // ParameterShowParameter.
        if (appFormIdSet.contains(formId)) {
            String bizappid = dynamicObject.getString("bizappid");
            ORM orm = ORM.create();
            QFilter qFilter = new QFilter("id", "=", bizappid);
            DynamicObject bizApp = orm.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{qFilter});
            String viewType = bizApp.getString("orgfunc");
            // A blank orgfunc on the app falls back to "15" as the view type.
            viewType = StringUtils.isBlank(viewType) ? "15" : viewType;
            showParameter = getAppParameterFormShowParameter("sysrightpanel", formId, ParameterOrgUtils.getParamRootOrgId(), 0L, 0L, viewType, "", bizappid);
        } else {
            showParameter = new ParameterShowParameter();
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("sysrightpanel");
        showParameter.setFormId(formId);

        // Every non-dynamic form receives the root parameter org id, whichever branch built the
        // show parameter.
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        showParameter.setCustomParam("orgid", rootOrgId);
        // 树节点id，用于区分不同的树节点
        showParameter.setCustomParam("groupId", nodeId);
        // 树节点插件配置
        String plugins = String.valueOf(data.get("plugins"));
        if (StringUtils.isNotBlank(plugins)) {
            // The plugins value is a semicolon-separated list. For example, "a.P1;b.P2" adds the
            // two custom plugins a.P1 and b.P2 in that order.
            String[] split = plugins.split(";");
            for (String plugin : split) {
                showParameter.addCustPlugin(plugin);
            }
        }
        // 树节点插件参数配置
        Object pluginParam = data.get("pluginparam");
        // The plugin parameter is passed on only when it is non-null and not blank.
        if (pluginParam != null && StringUtils.isNotBlank(pluginParam.toString())) {
            showParameter.setCustomParam("pluginParam", pluginParam.toString());
        }
        showParameter.setHasRight(true);
        return showParameter;
    }

    private Set<String> getAppFormIdSet() {
        // A fixed set of form ids that getFormShowParameter opens through
        // getAppParameterFormShowParameter instead of as plain parameter forms.
        Set<String> appFormIdSet = new HashSet<>(5);
        appFormIdSet.add("bos_base_parameter");
        appFormIdSet.add("isc_parasetting");
        appFormIdSet.add("bos_devp_paramconfig");
        appFormIdSet.add("kapiparameter");
        appFormIdSet.add("gbs_twotiererp_parameter");
        return appFormIdSet;
    }

    private List<TreeNode> buildTreeNode() {
        List<TreeNode> treeNodeList = getTreeNodesFromDB();
        getView().getPageCache().put(TREENODE_CACHEKEY, SerializationUtils.toJsonString(treeNodeList));
        return treeNodeList;
    }

    private List<TreeNode> getTreeNodesFromDB() {
        // Groups are read through the business-data cache, limited to status C and ordered by sort
        // ascending, which becomes the tree order.
        String SELECTPROPESYS = "id,number,name,param_formid,plugins,pluginparam";
        Map<Object, DynamicObject> bosSysparamGroup = BusinessDataServiceHelper.loadFromCache("bos_sysparam_group", SELECTPROPESYS,
                new QFilter[]{new QFilter("status", "=", "C")}, "sort asc");
        List<TreeNode> treeNodeList = new ArrayList<>(bosSysparamGroup.size());
        for (DynamicObject dyObj: bosSysparamGroup.values()) {
            String paramFormId = dyObj.getString("param_formid");

            //OEM环境不显示isc参数设置
            if (DevVerifyServiceHelper.isOEMEnv() && "isc_parasetting".equals(paramFormId)) {
                continue;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("formId", paramFormId);
            data.put("plugins", dyObj.getString("plugins"));
            data.put("pluginparam", dyObj.getString("pluginparam"));
            // Each node id is the group id as a string, with an empty parent. The data map carries
            // formId, plugins and pluginparam, which treeNodeClick reads back from the cache.
            TreeNode treeNode = new TreeNode("", String.valueOf(dyObj.getLong("id")), dyObj.getString("name"), data);
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

}
