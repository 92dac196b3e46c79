/*
 * Form plugin where the user picks an org function type, a source org and one or more target orgs
 * for copying parameters. afterBindData fills the function combo with a default of "15" and builds
 * the org combos from orgs under that function view. Unless the form was opened with
 * isFromSettingForm set to "true", it then copies the stored sourceorg and targetorg values into
 * those combos. propertyChanged keeps the model in step with the combos: their text values are
 * parsed back into the sourceorg id and the targetorg id array. A change of function type rebuilds
 * both org lists and clears the current picks.
 */
package kd.bos.form.plugin.param.copy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlatOrgParamCopyFromPlugin extends AbstractFormPlugin {

    //源组织
    private static final String SOURCE_ORG = "sourceorglist";
    //目标组织
    private static final String TARGET_ORG = "targetorgmullist";
    //职能
    private static final String ORG_BIZ = "viewtype";

    /**
     * The order matters here: combo items must exist before values are written into the combos, so
     * the function combo and both org lists are built first, and only then are the stored
     * selections copied in.
     */
    @Override
    public void afterBindData(EventObject e) {
        //源组织
        Map<String, Object> comboMap = new HashMap<>(1);
        // The "fp" metadata key carries a localized prompt text. The same map is reused for the
        // target combo, and the function combo gets its own prompt below.
        comboMap.put("fp", ResManager.loadKDString("请输入组织名称/编码", "FlatOrgAppParamConsolePlugin_1", "bos-parameter", new Object[0]));
        getView().updateControlMetadata(SOURCE_ORG, comboMap);
        //目标组织
        getView().updateControlMetadata(TARGET_ORG, comboMap);
        //职能
        Map<String, Object> comboBizMap = new HashMap<>(1);
        comboBizMap.put("fp", ResManager.loadKDString("请输入职能类型名称/编码", "FlatOrgAppParamConsolePlugin_2", "bos-parameter", new Object[0]));
        getView().updateControlMetadata(ORG_BIZ, comboBizMap);

        //职能下拉框初始化
        String orgBizDefault = "15";
        initOrgViewTypeCombo(orgBizDefault);

        initSourceAndTargetOrgCombo(orgBizDefault);

        // Only the literal custom parameter "true" counts. A missing value, or any other value,
        // takes the branch that loads the stored selections.
        boolean isFromSettingForm = "true".equals(this.getView().getFormShowParameter().getCustomParam("isFromSettingForm"));
        if (!isFromSettingForm) {
            //源组织默认取已设置的源组织，未设置时取参数根组织
            long sourceOrgId = getModel().getDataEntity().getLong("sourceorg_id");
            // An unset source org reads as 0 and falls back to the parameter root org, so the
            // source combo is not left blank on this path.
            if (0 == sourceOrgId) {
                sourceOrgId = ParameterOrgUtils.getParamRootOrgId();
            }
            getModel().setValue(SOURCE_ORG, String.valueOf(sourceOrgId));


            //已设置的目标组织赋值给目标组织下拉框
            DynamicObjectCollection targetorg = getModel().getDataEntity().getDynamicObjectCollection("targetorg");
            // With no stored targets the sourceorg field's required flag is cleared here, as at the
            // end of this method, before returning.
            if (targetorg.isEmpty()) {
                ((OrgEdit) this.getControl("sourceorg")).setMustInput(false);
                return;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Builds a comma-joined id string with a trailing comma, so ids 101 and 202 give
            // "101,202,". Entries whose fbasedataid is null are skipped. propertyChanged later
            // splits this string back into ids.
            for (DynamicObject org : targetorg) {
                DynamicObject dynamicObject = org.getDynamicObject("fbasedataid");
                if (dynamicObject == null) {
                    continue;
                }

                String orgId = dynamicObject.getPkValue().toString();
                stringBuilder.append(orgId).append(",");
            }

            getModel().setValue(TARGET_ORG, stringBuilder.toString());
        }

        // The sourceorg field is filled from the combo, so its own required flag is cleared here,
        // while initSourceAndTargetOrgCombo marks the combos themselves as required.
        OrgEdit orgEdit = (OrgEdit) this.getControl("sourceorg");
        orgEdit.setMustInput(false);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // A different function type gives a different set of valid orgs, so both lists are rebuilt
        // and the old picks are cleared.
        if (ORG_BIZ.equals(property.getName())) {
            //职能类型变化， 修改源组织与目标组织的下拉框
            String orgBizStr = (String) getModel().getValue(ORG_BIZ);
            initSourceAndTargetOrgCombo(orgBizStr);
            //修改后， 更新视图
            updateView();
        }
        if (SOURCE_ORG.equals(property.getName())) {
            String value = (String) getModel().getValue(SOURCE_ORG);
            //处理虚拟组织
            if (StringUtils.isBlank(value) || String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()).equals(value)) {
                value = "0";
            }
            long sourceOrgId = Long.parseLong(value);
            getModel().setValue("sourceorg", sourceOrgId);
        }
        if (TARGET_ORG.equals(property.getName())) {
            String value = (String) getModel().getValue(TARGET_ORG);
            if (StringUtils.isBlank(value)) {
                getModel().setValue("targetorg", new Long[0]);
                return;
            }
            // Example: "101,202," splits into ["101","202"]. String.split drops trailing empty
            // strings, and the blank check below skips empty pieces such as the middle one in
            // "101,,202".
            String[] targetOrgs = value.split(",");
            // This branch is reached for input such as ",", where every piece is a trailing empty
            // string that split removes.
            if (targetOrgs.length == 0) {
                getModel().setValue("targetorg", new Long[0]);
                return;
            }

            List<Long> orgList = new ArrayList<>(targetOrgs.length);
            for (String orgId : targetOrgs) {
                if (!StringUtils.isBlank(orgId)) {
                    orgList.add(Long.parseLong(orgId));
                }
            }
            // toArray() yields an Object[] holding Long values, which becomes the new targetorg
            // value.
            getModel().setValue("targetorg", orgList.toArray());
        }
    }

    /**
     * 初始化组织职能类型的下拉选择框
     */
    private void initOrgViewTypeCombo(String orgBizDefault) {
        // If no function types are found, the combo keeps its current items, but the default value
        // is still written.
        List<Map<String, String>> orgBizList = getOrgBizList();
        //组装下拉选择框的选项
        setOrgBizComboEdit(orgBizList);
        getView().getModel().setValue(ORG_BIZ, orgBizDefault);
    }

    /**
     * 查询职能類型数据
     */
    private List<Map<String, String>> getOrgBizList() {
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visibleFilter = new QFilter("visiable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{enableFilter, visibleFilter};

        // Only enabled and visible ("visiable") types are loaded, through the cache helper. A null
        // or empty result gives an empty list.
        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "fname, fnumber, isbasetype", filters);
        if (bizMap == null || bizMap.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Map<String, String>> bizList = new ArrayList<>(bizMap.size());
        Map<String, String> map;
        for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
            DynamicObject bizObj = entry.getValue();
            //只保留基础职能与编码为15的职能
            if (!"false".equals(bizObj.getString("isbasetype")) || "15".equals(bizObj.get("fnumber"))) {
                map = new HashMap<>(2);
                map.put("number", bizObj.getString("fnumber"));
                map.put("name", bizObj.getString("fname"));
                bizList.add(map);
            }
        }

        return bizList;
    }

    /**
     * 将组织职能类型设定到下拉选项框
     *
     * @param bizList 组织职能类型数据集合
     */
    private void setOrgBizComboEdit(List<Map<String, String>> bizList) {
        if (Utils.isListEmpty(bizList)) {
            return;
        }

        ComboEdit comboEdit = (ComboEdit) getView().getControl(ORG_BIZ);
        List<ComboItem> comboItems = new ArrayList<>(bizList.size());
        for (Map<String, String> map : bizList) {
            ComboItem item = new ComboItem();
            String number = map.get("number");
            String name = map.get("name");

            item.setValue(number);
            // The caption shows the number, then a space, then the name. The item value is the
            // bare number, which is what ORG_BIZ holds and what queryOrgDataSet filters on.
            LocaleString caption = new LocaleString(number + " " + name);
            item.setCaption(caption);
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 初始化源组织与目标组织的下拉框
     *
     * @param orgBizStr 职能编码
     */
    private void initSourceAndTargetOrgCombo(String orgBizStr) {
        // try-with-resources closes the DataSet after iteration, including when building the items
        // throws.
        try (DataSet orgDataSet = queryOrgDataSet(orgBizStr)) {
            ComboEdit sourceOrgComboEdit = (ComboEdit) getView().getControl(SOURCE_ORG);
            MulComboEdit targetOrgMulComboEdit = (MulComboEdit) getView().getControl(TARGET_ORG);
            List<ComboItem> orgItems = new ArrayList<>(10);
            List<ComboItem> sourceOrgItems = new ArrayList<>(10);

            Set<Long> idSet = new HashSet<>(16);
            for (Row org : orgDataSet) {
                Long id = org.getLong("id");
                // The filter reaches through structure entries, so one org can come back in
                // several rows. Only the first row for each id becomes an item.
                if (!idSet.add(id)) {
                    continue;
                }

                String name = org.getString("name");
                String number = org.getString("number");
                ComboItem comboItem = new ComboItem(new LocaleString(number + " " + name), String.valueOf(id));
                orgItems.add(comboItem);
            }

            // The virtual root entry goes first and only into the source list, so it can be chosen
            // as the source but never as a target.
            ComboItem virtualRootOrg = new ComboItem(new LocaleString(ParameterOrgUtils.getVirtualRootOrg().getName()), String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
            //源组织 需要包含虚拟组织
            sourceOrgItems.add(virtualRootOrg);
            sourceOrgItems.addAll(orgItems);

            sourceOrgComboEdit.setComboItems(sourceOrgItems);
            targetOrgMulComboEdit.setComboItems(orgItems);

            // Both combos are marked required again after every rebuild.
            sourceOrgComboEdit.setMustInput(true);
            targetOrgMulComboEdit.setMustInput(true);
        }
    }

    /**
     * 获取组织数据
     *
     * @param orgBizStr 组织职能编码
     * @return 组织数据
     */
    private DataSet queryOrgDataSet(String orgBizStr) {
        // An org qualifies when it has a structure row under the chosen function view number that
        // is enabled and not frozen. The empty sort argument requests no ordering.
        QFilter viewFilter = new QFilter("structure.vieworg.enable", "=", Boolean.TRUE);
        viewFilter = viewFilter.and(new QFilter("structure.isfreeze", "=", Boolean.FALSE));
        viewFilter = viewFilter.and(new QFilter("structure.view.number", "=", orgBizStr));
        return QueryServiceHelper.queryDataSet("FlatOrgParamCopyFromPlugin.queryOrgDataSet", "bos_org", "id,name,number", new QFilter[]{viewFilter}, "");
    }


    /**
     * 职能类型变化时，清空源组织与目标组织并刷新视图
     */
    private void updateView() {
        //清空视图数据
        getModel().setValue(SOURCE_ORG, null);
        // When propertyChanged handles these null values, it maps them to source org id 0 and an
        // empty target array.
        getModel().setValue(TARGET_ORG, null);
        // Both controls are refreshed explicitly so that the rebuilt item lists and the cleared
        // values are shown.
        this.getView().updateView(SOURCE_ORG);
        this.getView().updateView(TARGET_ORG);
    }
}
