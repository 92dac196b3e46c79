/*
 * Drives a parameter-settings page: a tree of clouds, apps and forms on one side, and a container
 * that shows the bound bill-parameter form of whichever form node is clicked. beforeBindData
 * builds the cloud/app tree with empty app children and stores it as JSON in the page cache. Every
 * later event reads that tree back, may fill in an app's forms from the metadata database, and
 * writes it back, because the plugin keeps no instance state. A second cache entry records which
 * apps already have their forms loaded. Search keeps the keyword, the ordered hit ids and a cursor
 * in the cache, so pressing Enter again with the same keyword steps through the matches.
 */
package kd.bos.form.plugin.param;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * Listens for node clicks, lazy child queries and search Enter on the controls bound in
 * registerListener; all shared state lives in the page cache under the keys declared below.
 */
public class BillParamSetPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {
    private static final String KEY_TREEVIEW = "tree";
    private static final String KEY_SEARCH = "searchnode";
    /**
     * Page id of the parameter form now open in the container, kept so closeContainerPage can
     * close it before another one opens.
     */
    private static final String PAGE_CACHE_ID = "TabParaSettings_PageId";
    /**
     * JSON of the whole tree; handlers must write it back after changing children, or the change
     * is lost on the next event.
     */
    private static final String TREE_CACHE = "treeCache";
    /**
     * The last keyword that had hits, the JSON array of hit ids in display order, and the cursor
     * pointing at the next hit to show (0 to array length).
     */
    private static final String KEY_SEARCH_CACHE = "keyCache";
    private static final String SEARCH_RESULT_CAHCE = "resultCache";
    private static final String INDEX_CAHCE = "indexCache";
    /**
     * Type given to form leaf nodes built from the metadata query.
     */
    private static final String FORM_NODE = "formNode";
    /**
     * JSON set of app ids whose form children have already been merged into the cached tree.
     */
    private static final String LOADED_APP_ID_SET = "LOADED_APP_ID_SET";

    private static final String BOS_PARAMETER = "bos-parameter";


    /**
     * Hooks this plugin to the tree and search controls; without these registrations clicks,
     * expands and Enter never reach the handlers below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        Search search = getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    /**
     * Puts the root on the control and caches it; every later handler returns early if this cache
     * entry is missing.
     */
    @Override
    public void beforeBindData(EventObject e) {
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        TreeNode root = buildRootNode();// 构建根节点
        tree.addNode(root);
        tree.setRootVisible(true);
        tree.focusNode(root);
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
    }

    /**
     * Gives the helper's root the fixed id rootNode and an empty parent id; that blank parent is
     * what ends clickNode's upward walk.
     */
    private TreeNode buildRootNode() {
        TreeNode root = getCloudAndAppTree();// 领域和应用的树
        if (root != null) {
            root.setId("rootNode");
            root.setText(ResManager.loadKDString("全部", "BillParamSetPlugin_0", BOS_PARAMETER));
            root.setParentid("");
            root.setIsOpened(true);
        }
        return root;
    }

    /**
     * Two modes: a new keyword runs a full search and shows the first hit; the same keyword again
     * shows the next cached hit. Example with hits [a,b,c]: the first Enter shows a and stores
     * cursor 1, the next ones show b and then c, the fourth finds cursor 3 == length, shows the
     * completion tip and resets to 0, and the fifth shows a again.
     */
    public void search(SearchEnterEvent evt) {
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        TreeNode root = getTreeNodeRoot();
        if (root == null) {
            return;
        }
        String key = evt.getText();
        if (StringUtils.isBlank(key)) {
            return;
        }
        String cacheKey = this.getPageCache().get(KEY_SEARCH_CACHE);
        if (key.equals(cacheKey)) {//仍然为原来的key，就单步检索
            String resultCache = this.getPageCache().get(SEARCH_RESULT_CAHCE);
            String[] searchNodeIds = SerializationUtils.fromJsonString(resultCache, String[].class);
            String indexCache = this.getPageCache().get(INDEX_CAHCE);
            int cachedIndex = Integer.parseInt(indexCache);
            if (cachedIndex == searchNodeIds.length) {//已经读到最后一个了
                getView().showTipNotification(ResManager.loadKDString("已经完成搜索。", "BillParamSetPlugin_1", BOS_PARAMETER));
                this.getPageCache().put(INDEX_CAHCE, "0");
                return;
            }
            int currentIndex = cachedIndex;
            // The hit ids resolve against the cached root because the full search stored the tree
            // with those apps' forms already attached.
            TreeNode tmpNode = root.getTreeNode(searchNodeIds[currentIndex]);
            clickNode(tree, root, tmpNode);
            IPageCache pageCache = this.getPageCache();
            currentIndex++;
            pageCache.put(INDEX_CAHCE, String.valueOf(currentIndex));
        } else {
            // This call may load forms for apps not yet loaded and rewrites both tree and
            // loaded-app cache entries.
            Set<String> searchedEntitySet = searchNodeByNumberOrName(tree, root, key);
            if (searchedEntitySet.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "BillParamSetPlugin_2", BOS_PARAMETER));
            } else {
                // The array keeps the per-app name-then-id order produced by the LinkedHashSet.
                String[] searchedEntityIdArray = searchedEntitySet.toArray(new String[0]);
                TreeNode firstNode = root.getTreeNode(searchedEntityIdArray[0]);
                clickNode(tree, root, firstNode);
                this.getPageCache().put(SEARCH_RESULT_CAHCE, SerializationUtils.toJsonString(searchedEntityIdArray));
                // The cursor starts at 1 because hit 0 has just been shown.
                this.getPageCache().put(INDEX_CAHCE, String.valueOf(1));
                // The keyword is stored only when something matched, so a keyword with no hits is
                // searched again from scratch on every Enter.
                this.getPageCache().put(KEY_SEARCH_CACHE, key);
            }
        }
    }

    /**
     * Returns a freshly deserialized copy each call; edits to it persist only if the caller puts
     * it back under TREE_CACHE.
     */
    private TreeNode getTreeNodeRoot() {
        String cache = this.getPageCache().get(TREE_CACHE);
        if (StringUtils.isBlank(cache)) {
            return null;
        }
        return SerializationUtils.fromJsonString(cache, TreeNode.class);
    }

    /**
     * Focuses the node, fires a click (which reaches treeNodeClick), then expands. For a leaf it
     * walks parent ids upward, form to app to cloud to rootNode, expanding each, and stops at the
     * root's blank parent id; a node with a child list, even an empty one, is expanded itself.
     */
    public void clickNode(TreeView tree, TreeNode root, TreeNode node) {
        tree.focusNode(node);//将焦点设置到节点上。
        tree.treeNodeClick(node.getParentid(), node.getId());
        //打开父节点
        if (node.getChildren() == null) {//叶子节点
            String id = node.getParentid();
            while (StringUtils.isNotBlank(id)) {
                TreeNode tmp = root.getTreeNode(id, 16);
                tree.expand(tmp.getId());
                id = tmp.getParentid();
            }
        } else {
            tree.expand(node.getId());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // showForm runs for every clicked node, not only forms, and decides there whether a
        // parameter form exists.
        String nodeId = evt.getNodeId().toString();
        TreeNode treeNodeRoot = getTreeNodeRoot();
        if (treeNodeRoot == null) {
            return;
        }
        // 加载应用下的单据
        Set<String> loadedAppSet = getLoadedAppSet();
        TreeNode currNode = treeNodeRoot.getTreeNode(nodeId);
        // Only nodes whose data is "app" and that are not yet in the loaded set get their forms
        // queried; an app with no matching forms gets an empty list.
        if (StringUtils.equals(String.valueOf(currNode.getData()), "app") && !loadedAppSet.contains(currNode.getId())) {
            String appId = currNode.getId();
            Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(new Object[]{appId});
            currNode.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
            // The tree is cached before the client update so the next event sees the new children.
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treeNodeRoot));//修改后要更新缓存
            TreeView tree = this.getView().getControl(KEY_TREEVIEW);
            tree.updateNode(currNode);
            // Recording the app keeps later clicks and searches from querying it again.
            loadedAppSet.add(currNode.getId());
            this.getPageCache().put(LOADED_APP_ID_SET, SerializationUtils.toJsonString(loadedAppSet));
        }

        showForm(nodeId);
    }

    /**
     * 展示单据绑定的参数表单
     *
     * @param formId formId
     */
    private void showForm(String formId) {
        // Resolves the entity metadata id from the node id; if there is none, it only closes the
        // open page. Only a BillEntity root can supply a parameter form id, so any other root type
        // ends in the tip below.
        String paramFormId = null;

        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        if (StringUtils.isBlank(id)) {
            closeContainerPage();//先关闭已经打开的界面。
            return;
        }
        EntityMetadata metadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        List<EntityItem<?>> items = metadata.getItems();
        MainEntity entity = metadata.getRootEntity();
        if (entity instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) entity;
            paramFormId = billEntity.getBillParameter();
        }
        if (StringUtils.isBlank(paramFormId)) {
            getView().showTipNotification(ResManager.loadKDString("该表单不支持单据参数配置或者未绑定单据参数表单。", "BillParamSetPlugin_3", BOS_PARAMETER));
            closeContainerPage();
            return;
        }
        showParameterForm(paramFormId, formId, items);
    }


    /**
     * 关闭容器中已经打开的参数界面
     */
    private void closeContainerPage() {
        // Sends a closeWindow action for the cached page id and drops the entry, so a second call
        // does nothing.
        String pageId = this.getPageCache().get(PAGE_CACHE_ID);
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", pageId);
            IClientViewProxy client = this.getView().getService(IClientViewProxy.class);
            client.addAction("closeWindow", arg);
            this.getPageCache().remove(PAGE_CACHE_ID);
        }
    }

    /**
     * 打开单据绑定的参数配置界面
     *
     * @param paramFormId 参数id
     * @param formId      form id
     * @param items       items
     */
    private void showParameterForm(String paramFormId, String formId, List<EntityItem<?>> items) {
        // Closing first keeps at most one parameter page in the container at a time.
        this.closeContainerPage();
        if (paramFormId != null) {
            ParameterShowParameter showParameter = new ParameterShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("paramsetting");
            showParameter.setFormId(paramFormId);
            // The clicked form's number is passed to the opened form under the custom key
            // bindformid.
            showParameter.setCustomParam("bindformid", formId);
            getView().showForm(showParameter);
            // The new page id is cached so the next selection can close this page.
            this.getPageCache().put(PAGE_CACHE_ID, showParameter.getPageId());
        } else {
            getView().showTipNotification(ResManager.loadKDString("无法找到参数表单，请先生成参数表单并发布。", "BillParamSetPlugin_4", BOS_PARAMETER));
        }
    }

    /**
     * 搜索用户的输入，根据名称、标志搜索树节点
     *
     * @param tree tree view
     * @param root root
     * @param key  搜索的关键字
     * @return 搜索到的实体id（标志）
     */
    private Set<String> searchNodeByNumberOrName(TreeView tree, TreeNode root, String key) {
        //按标志或名称模糊搜索
        String sql = " select t.FBIZAPPID,tp.fmasterid, t.fid,tl.fname from T_META_MAINENTITYINFO as t left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID left join t_meta_bizapp as tp on t.fbizappid = tp.fid  where (t.fid like ? or tl.fname like ? )"
                + " and t.FISTEMPLATE = '0' and tl.FLOCALEID=? and ((t.FMODELTYPE=? and t.FNUMBERFIELDKEY<>' ' and t.FNAMEFIELDKEY<>' ') or t.FMODELTYPE=?) and t.FID not in ('bos_user_quickentry')";

        // Blacklisted entity numbers come back as ready-made SQL list text and are appended as a
        // NOT IN clause when not empty.
        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        if (StringUtils.isNotEmpty(sqlStrEntityId)) {
            sql += " and t.FID not in (" + sqlStrEntityId + ")";
        }


        // The parameters follow the placeholder order: the keyword wrapped for LIKE on id and on
        // name (key sal becomes %sal%), the current language for the locale row, then the two
        // model types.
        SqlParameter[] sqlParams = new SqlParameter[5];
        sqlParams[0] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
        sqlParams[1] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
        sqlParams[2] = new SqlParameter(Types.VARCHAR, RequestContext.get().getLang().name());
        sqlParams[3] = new SqlParameter(Types.VARCHAR, "BaseFormModel");
        sqlParams[4] = new SqlParameter(Types.VARCHAR, "BillFormModel");
        // Groups hits by app. A hit in a sub-app that has a master goes under the master app id,
        // the same parent rule the child loaders use, so each hit lands on an app node that exists
        // in the tree. A form seen twice in one app keeps the last name, and a null name becomes
        // "".
        ResultSetHandler<Map<String, Map<String, String>>> action = rs -> {
            Map<String, Map<String, String>> nodesByAppId = new HashMap<>(16);
            while (rs.next()) {
                String bizAppId = rs.getString(1);
                String masterAppId = rs.getString(2);
                // 有主应用时归到主应用下
                String parentAppId = bizAppId;
                if (StringUtils.isNotBlank(masterAppId)) {
                    parentAppId = masterAppId;
                }
                String formId = rs.getString(3);
                String name = rs.getString(4) == null ? "" : rs.getString(4);
                Map<String, String> entityMap = nodesByAppId.getOrDefault(parentAppId, new HashMap<>(0));
                entityMap.put(formId, name);
                nodesByAppId.put(parentAppId, entityMap);
            }
            return nodesByAppId;
        };
        Map<String, Map<String, String>> searchMap = DB.query(DBRoute.meta, sql, sqlParams, action);


        //过滤掉已经加载的应用
        Set<String> loadedAppSet = getLoadedAppSet();
        Set<String> toLoadAppId = new LinkedHashSet<>(16);
        for (String appId : searchMap.keySet()) {
            if (!loadedAppSet.contains(appId)) {
                toLoadAppId.add(appId);
            }
        }
        Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(toLoadAppId.toArray());

        // For each app with hits: if the tree has no such app node, for example because it was
        // filtered out, all its hits are dropped. Otherwise freshly loaded children are attached,
        // or the existing ones are kept, and hits missing from the children are removed. This
        // matters because the child query also requires entity data rows, which this search does
        // not.
        Iterator<Map.Entry<String, Map<String, String>>> iterator = searchMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = iterator.next();
            String appId = entry.getKey();
            Map<String, String> searchEntityIdSetMap = entry.getValue();
            TreeNode appNode = root.getTreeNode(appId);
            if (appNode == null) {
                iterator.remove();
                continue;
            }
            List<TreeNode> nodeList = childrenMap.getOrDefault(appId, new ArrayList<>(0));
            if (nodeList.isEmpty()) {
                nodeList = appNode.getChildren();
            }
            appNode.setChildren(nodeList);
            Set<String> entityIdSet = nodeList.stream().map(TreeNode::getId).collect(Collectors.toSet());
            searchEntityIdSetMap.entrySet().removeIf(searchEntity -> !entityIdSet.contains(searchEntity.getKey()));
        }
        // The whole root goes to the client only when new children were loaded.
        if (!CollectionUtils.isEmpty(childrenMap)) {
            tree.updateNode(root);
        }

        Set<String> res = sortedByNameThenByNumber(searchMap);

        // Apps are marked loaded even if their node was missing, so they are not queried again.
        loadedAppSet.addAll(toLoadAppId);
        this.getPageCache().put(LOADED_APP_ID_SET, SerializationUtils.toJsonString(loadedAppSet));
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        return res;
    }

    /**
     * Builds the final hit order: apps in searchMap's HashMap order, with the forms of each app
     * sorted by name and then by id. String.valueOf turns a missing name into text instead of
     * null. Example {b:Order, a:Order, c:Invoice} gives c, a, b. A form id found under two apps
     * keeps its first position.
     */
    private Set<String> sortedByNameThenByNumber(Map<String, Map<String, String>> searchMap) {
        Set<String> res = new LinkedHashSet<>(16);
        for (Map.Entry<String, Map<String, String>> entry : searchMap.entrySet()) {
            Map<String, String> entityIdMap = entry.getValue();
            Set<String> entityIds = entityIdMap.keySet();
            List<String> collect = Arrays.stream(entityIds.toArray(new String[0])).sorted((entityId1, entityId2) -> {
                String name1 = String.valueOf(entityIdMap.get(entityId1));
                String name2 = String.valueOf(entityIdMap.get(entityId2));
                int compareTo = name1.compareTo(name2);
                if (compareTo == 0) {
                    compareTo = entityId1.compareTo(entityId2);
                }
                return compareTo;
            }).collect(Collectors.toList());
            res.addAll(collect);
        }
        return res;
    }

    /**
     * Returns an empty mutable set when nothing is cached; callers that add to it must write it
     * back themselves.
     */
    private Set<String> getLoadedAppSet() {
        Set<String> loadedAppSet = new LinkedHashSet<>(16);
        String loadAppIdSetJson = this.getPageCache().get(LOADED_APP_ID_SET);
        if (StringUtils.isNotBlank(loadAppIdSetJson)) {
            loadedAppSet = SerializationUtils.fromJsonString(loadAppIdSetJson, Set.class);
        }
        return loadedAppSet;
    }

    /**
     * A custom system parameter picks the loader, and only the value true, in any case, selects
     * the two-query version; otherwise and by default the single query runs. Both return app id to
     * form nodes sorted by name and then id.
     */
    private Map<String, List<TreeNode>> getChildrenMapByAppIds(Object[] appIds) {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add("bos_BILL_PARAM_SLOW_SQL_OPEN");
        Map<String, String> param = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String paramValue = param.getOrDefault("bos_BILL_PARAM_SLOW_SQL_OPEN", "false");
        if ("true".equalsIgnoreCase(paramValue)) {
            return getChildrenMapByAppIdsNew(appIds);
        }
        return getChildrenMapByAppIdsOld(appIds);
    }

    /**
     * A null or empty id array returns an empty map, so no empty IN list is built.
     */
    private Map<String, List<TreeNode>> getChildrenMapByAppIdsOld(Object[] appIds) {
        if (appIds == null || appIds.length == 0) {
            return new HashMap<>(0);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Matches forms whose own app, or whose app's master, is one of the requested ids, limited
        // to non-template forms in the current language.
        sqlBuilder.append("select t.FID, t.FBIZAPPID, tl.FNAME, te.fdata, tp.fmasterid from T_META_MAINENTITYINFO as t ")
                .append("left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID ")
                .append("left join t_meta_bizapp as tp on  t.fbizappid = tp.fid ")
                .append("left join t_meta_entity as te on t.fid = te.fnumber ").append(" where (")
                .appendIn("t.fbizappid", appIds).append(" or ").appendIn("tp.fmasterid", appIds).append(")")
                .append(" and t.FISTEMPLATE = '0' and tl.FLOCALEID='" + RequestContext.get().getLang().name() + "' and ")
                .append("((t.FMODELTYPE='BaseFormModel' and t.FNUMBERFIELDKEY<>' ' and t.FNAMEFIELDKEY<>' ') or ")
                .append("t.FMODELTYPE='BillFormModel' ) ");

        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        if (StringUtils.isNotEmpty(sqlStrEntityId)) {
            sqlBuilder.append(" and t.FID not in (" + sqlStrEntityId + ")");
        }
        // Rows must have a t_meta_entity match of this type, since the filter sits in the WHERE
        // clause.
        sqlBuilder.append(" and te.ftype = 20");
        ResultSetHandler<Map<String, List<TreeNode>>> action = rs -> {
            Map<String, List<TreeNode>> appNodesMap = new HashMap<>(16);
            while (rs.next()) {
                String fid = rs.getString(1);
                String fdata = rs.getString(4);
                // Rows without entity data or id are skipped, so such forms never appear in the
                // tree.
                if (StringUtils.isBlank(fdata) || StringUtils.isBlank(fid)) {
                    continue;
                }
                TreeNode node = new TreeNode();
                String name = rs.getString(3) == null ? "" : rs.getString(3);
                node.setText(name);
                String fmasterid = rs.getString(5);
                // A form in a sub-app is parented to the master app, so it shows up under the
                // master app's node.
                if (StringUtils.isBlank(fmasterid)) {
                    node.setParentid(rs.getString(2));
                } else {
                    node.setParentid(fmasterid);
                }
                node.setId(fid);
                node.setType(FORM_NODE);
                List<TreeNode> treeNodes = appNodesMap.getOrDefault(node.getParentid(), new ArrayList<>(10));
                treeNodes.add(node);
                appNodesMap.put(node.getParentid(), treeNodes);
            }
            for (Map.Entry<String, List<TreeNode>> entry : appNodesMap.entrySet()) {
                List<TreeNode> treeNodes = entry.getValue();
                // Names are never null here because null names were replaced by "", so the
                // comparator cannot meet a null text.
                treeNodes.sort(Comparator.comparing(TreeNode::getText).thenComparing(TreeNode::getId));
            }
            return appNodesMap;
        };
        return DB.query(DBRoute.meta, sqlBuilder, action);
    }

    /**
     * Loads the same nodes in two queries: forms whose own app is requested, and forms in other
     * apps whose master is requested. The two result sets are unioned and then turned into nodes
     * with the same rules as the single-query loader.
     */
    private Map<String, List<TreeNode>> getChildrenMapByAppIdsNew(Object[] appIds) {
        if (appIds == null || appIds.length == 0) {
            return new HashMap<>(0);
        }
        Map<String, List<TreeNode>> appNodesMap = new HashMap<>(16);
        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        String notInBlacklist = StringUtils.isNotEmpty(sqlStrEntityId) ? " t.FID NOT IN (" + sqlStrEntityId + ") AND " : " ";
        String appIdMarks = String.join(",", Collections.nCopies(appIds.length, "?"));

        String selectSql1 = "SELECT t.FID, t.FBIZAPPID, tl.FNAME, te.fdata, tp.fmasterid " + " FROM T_META_MAINENTITYINFO t "
                + " LEFT JOIN T_META_MAINENTITYINFO_L tl ON t.FID = tl.FID " + " LEFT JOIN t_meta_bizapp tp ON t.fbizappid = tp.fid "
                + " LEFT JOIN t_meta_entity te ON t.fid = te.fnumber AND te.ftype = 20 "
                + " WHERE" + notInBlacklist // 黑名单
                + "t.fbizappid in (" + appIdMarks + ") " // 参数化 IN 查询
                + "   AND t.FISTEMPLATE = '0' " + "   AND (t.FMODELTYPE = 'BillFormModel' OR "
                + "(t.FMODELTYPE = 'BaseFormModel' AND t.FNUMBERFIELDKEY <> ' ' AND t.FNAMEFIELDKEY <> ' ')) "
                + "   AND tl.FLOCALEID = ?";

        SqlParameter[] params1 = new SqlParameter[appIds.length + 1];
        for (int i = 0; i < appIds.length; i++) {
            params1[i] = new SqlParameter("fbizappid", Types.VARCHAR, appIds[i]);
        }
        params1[appIds.length] = new SqlParameter("FLOCALEID", Types.VARCHAR, RequestContext.get().getLang().name());

        // Each DataSet is opened in try-with-resources, so all three are closed even if row
        // handling throws.
        try (DataSet dataSet1 = DB.queryDataSet(this.getClass().getName(), DBRoute.meta, selectSql1, params1)) {


            String selectSql2 = "SELECT t.FID, t.FBIZAPPID, tl.FNAME, te.fdata, tp.fmasterid " +
                    " FROM T_META_MAINENTITYINFO t " +
                    " JOIN t_meta_bizapp tp ON t.fbizappid = tp.fid and tp.fmasterid in (" + appIdMarks + ") " +
                    " LEFT JOIN T_META_MAINENTITYINFO_L tl ON t.FID = tl.FID " +
                    " LEFT JOIN t_meta_entity te " +
                    "   ON t.fid = te.fnumber AND te.ftype = 20 " +
                    " WHERE" + notInBlacklist + // 黑名单
                    "t.fbizappid not in (" + appIdMarks + ") " + // 参数化 NOT IN 查询
                    "   AND t.FISTEMPLATE = '0' " +
                    "   AND (t.FMODELTYPE = 'BillFormModel' OR " +
                    "(t.FMODELTYPE = 'BaseFormModel' AND t.FNUMBERFIELDKEY <> ' ' AND t.FNAMEFIELDKEY <> ' ')) " +
                    "   AND tl.FLOCALEID = ?";

            SqlParameter[] params2 = new SqlParameter[2 * appIds.length + 1];
            for (int i = 0; i < appIds.length; i++) {
                params2[i] = new SqlParameter("fmasterid", Types.VARCHAR, appIds[i]);
                params2[appIds.length + i] = new SqlParameter("fbizappid", Types.VARCHAR, appIds[i]);
            }
            params2[2 * appIds.length] = new SqlParameter("FLOCALEID", Types.VARCHAR, RequestContext.get().getLang().name());

            try (DataSet dataSet2 = DB.queryDataSet(this.getClass().getName(), DBRoute.meta, selectSql2, params2)) {

                try (DataSet dataSet = dataSet1.union(dataSet2)) {

                    for (Row rs : dataSet) {

                        String fid = rs.getString("FID");
                        String fdata = rs.getString("fdata");
                        if (StringUtils.isBlank(fdata) || StringUtils.isBlank(fid)) {
                            continue;
                        }
                        TreeNode node = new TreeNode();
                        String name = rs.getString("FNAME") == null ? "" : rs.getString("FNAME");
                        node.setText(name);
                        String fmasterid = rs.getString("fmasterid");
                        if (StringUtils.isBlank(fmasterid)) {
                            node.setParentid(rs.getString("FBIZAPPID"));
                        } else {
                            node.setParentid(fmasterid);
                        }
                        node.setId(fid);
                        node.setType(FORM_NODE);
                        List<TreeNode> treeNodes = appNodesMap.getOrDefault(node.getParentid(), new ArrayList<>(10));
                        treeNodes.add(node);
                        appNodesMap.put(node.getParentid(), treeNodes);
                    }
                }

            }


        }
        // Sorting happens once after all rows from both queries are grouped.
        for (Map.Entry<String, List<TreeNode>> entry : appNodesMap.entrySet()) {
            List<TreeNode> treeNodes = entry.getValue();
            treeNodes.sort(Comparator.comparing(TreeNode::getText).thenComparing(TreeNode::getId));
        }
        return appNodesMap;
    }

    /**
     * 过滤应用，获取领域和应用的树
     *
     * @return 领域和应用的树
     */
    private TreeNode getCloudAndAppTree() {
        // Gets the cloud/app tree from the helper, filters it, then gives every app an empty child
        // list, so forms load only when an app is clicked, expanded or matched by a search. Empty
        // lists rather than null make clickNode treat apps as branches.
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        filterCloudAndAppNodes(treeRoot);
        for (TreeNode cloudNode : treeRoot.getChildren()) {
            for (TreeNode appNode : cloudNode.getChildren()) {
                appNode.setChildren(new ArrayList<>(0));
            }
        }
        return treeRoot;
    }

    /**
     * 过滤树上应用和领域，并移除没有应用的领域
     *
     * @param root 根节点
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        // Runs the cloud filter, then the app filter inside each cloud, then drops clouds left
        // with no apps. removeEmptyCloudNode removes entries from the very list set as the root's
        // children, so the root shrinks in place.
        List<TreeNode> cloudNodes = root.getChildren();
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);

        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
        }
        removeEmptyCloudNode(cloudNodes);
    }

    /**
     * Removes entries through the iterator, in place; it needs the list from the filter to support
     * removal.
     */
    private void removeEmptyCloudNode(List<TreeNode> cloudNodes) {
        if (CollectionUtils.isEmpty(cloudNodes)) {
            return;
        }
        Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            List<TreeNode> appNodes = cloud.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                cloudIterator.remove();
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Handles lazy expansion. It loads an unloaded app's forms into the cached tree but reads
        // the loaded-app set without adding to it.
        TreeView tree = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();

        TreeNode treeNodeRoot = getTreeNodeRoot();
        if (treeNodeRoot == null) {
            return;
        }
        TreeNode node = treeNodeRoot.getTreeNode(nodeId, 5);
        if (node == null) {
            return;
        }
        Set<String> loadedAppSet = getLoadedAppSet();
        String data = String.valueOf(node.getData());
        if (StringUtils.equals(data, "app") && !loadedAppSet.contains(nodeId)) {

            String appId = node.getId();
            Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(new Object[]{appId});
            node.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
            this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treeNodeRoot));
            tree.updateNode(node);
            // The node is updated before it is expanded, so the client expands it with its new
            // children.
            tree.expand(nodeId);
            return;
        }
        tree.expand(nodeId);
    }
}
