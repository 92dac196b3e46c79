/*
 * Dialog for naming and editing a print condition on the entity given by the formId custom
 * parameter, returning it to the parent form. beforeBindData builds the filter grid columns from
 * the entity's fields, stores the print-count field names in the page cache, and loads any saved
 * name and vendprintcount. afterBindData then loads the saved filter rows. On OK, getFilterInfo
 * reads that cache to flag conditions on print-count fields and merges vendprintcount into the
 * condition JSON returned with the name.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class PrintConditionPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {
    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String FORMID = "formId";
    /**
     * Page cache key for the JSON list of print-count field names found in beforeBindData;
     * getFilterInfo reads it back.
     */
    private static final String PCFIELDS = "pcfields";

    /**
     * 绑定监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click, and the grid listener lets beforeF7Select narrow bill
        // type lookups.
        this.addClickListeners("btncancel", "btnok");
        FilterGrid filtergridap = this.getView().getControl(KEY_FILTERGRID);
        filtergridap.addBeforeF7SelectListener(this);
    }

    /**
     * 设置页面值
     */
    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> cusParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = (String)cusParams.get(FORMID);
        // Without a formId the grid gets no columns and vendprintcount visibility is left as it
        // is.
        if (StringUtils.isNotBlank(formId)) {
            FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            List<Map<String, Object>> filterColumns = new ArrayList<>(10);
            List<FilterField> filterFields = getFilterFields(entityType, true);
            List<String> printCountPropNames = new ArrayList<>(10);
            for (FilterField filterField: filterFields) {
                IDataEntityProperty fieldProp = filterField.getFieldProp();
                // Print-count fields are remembered by name so that a condition on them can be
                // flagged later.
                if (fieldProp instanceof PrintCountProp) {
                    printCountPropNames.add(fieldProp.getName());
                }
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                filterColumns.add(filterColumn);
            }
            // vendprintcount is shown only when the entity has a print-count field. The names are
            // cached only in that case, so getFilterInfo never sets withpcfield otherwise.
            if (printCountPropNames.size() > 0) {
                this.getPageCache().put(PCFIELDS, SerializationUtils.toJsonString(printCountPropNames));
                this.getView().setVisible(true, "vendprintcount");
            } else {
                this.getView().setVisible(false, "vendprintcount");
            }
            filterGrid.setFilterColumns(filterColumns);
            filterGrid.setEntityNumber(formId);
        }
        String printcondition = (String)cusParams.get("printcondition");
        if (StringUtils.isNotBlank(printcondition)) {
            this.getModel().setValue("conditionname", printcondition);
        }
        Object printconditionvalue = cusParams.get("printconditionvalue");
        String conditionStr;
        // printconditionvalue is the JSON built by getFilterInfo. Its vendprintcount entry is not
        // a filter row, so it is taken from the map and put into its own field.
        if (printconditionvalue != null && StringUtils.isNotBlank(conditionStr = printconditionvalue.toString())) {
            Map<String, Object> conditionMap = SerializationUtils.fromJsonString(conditionStr, Map.class);
            Object vendprintcount = conditionMap.remove("vendprintcount");
            this.getModel().setValue("vendprintcount", vendprintcount);
        }
    }

    /**
     * 反序列化 printconditionvalue 为 FilterCondition，用于FilterGrid的值加载
     */
    @Override
    public void afterBindData(EventObject e) {
        String printconditionvalue = (String)this.getView().getFormShowParameter().getCustomParam("printconditionvalue");
        if (StringUtils.isNotBlank(printconditionvalue)) {
            FilterCondition fCondition = SerializationUtils.fromJsonString(printconditionvalue, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
            filterGrid.SetValue(fCondition);
        }
    }

    /**
     * The grid condition is serialized, reparsed as a map so extra keys can be added, then
     * serialized again. withpcfield is set true when any row uses a cached print-count field, and
     * vendprintcount is always added from the form. With no condition the result is an empty
     * string and vendprintcount is dropped.
     */
    private String getFilterInfo() {
        String filter = "";
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        if (condition != null) {
            filter = SerializationUtils.toJsonString(condition);
            Map<String, Object> conditionMap = SerializationUtils.fromJsonString(filter, Map.class);
            String pcfieldStr = this.getPageCache().get(PCFIELDS);
            if (StringUtils.isNotBlank(pcfieldStr)) {
                List<String> pcfields = SerializationUtils.fromJsonStringToList(pcfieldStr, String.class);
                Optional<SimpleFilterRow> any = condition.getFilterRow().stream().filter(f -> pcfields.contains(f.getFieldName())).findAny();
                if (any.isPresent()) {
                    conditionMap.put("withpcfield", Boolean.TRUE);
                }
            }
            conditionMap.put("vendprintcount", this.getModel().getValue("vendprintcount"));
            filter = SerializationUtils.toJsonString(conditionMap);
        }
        return filter;
    }

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before matching, so a key differing only in case still reaches these
        // cases.
        Button btn = (Button)evt.getSource();
        switch (btn.getKey().toLowerCase()) {
            case "btncancel":
                this.getView().close();
                break;
            // The parent receives JSON with title taken from conditionname and value from
            // getFilterInfo, after which the dialog closes.
            case "btnok":
                Map<String, Object> para = new HashMap<>();
                para.put("title", this.getModel().getValue("conditionname"));
                para.put("value", this.getFilterInfo());
                this.getView().returnDataToParent(SerializationUtils.toJsonString(para));
                this.getView().close();
                break;
        }
    }

    /**
     * Collects filter fields from main entity fields that implement IFieldHandle, skipping fields
     * with no parent type and fields of link entries. One field may yield several filter fields,
     * and those reported by isFieldPropAliasEmpty are dropped.
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        List<FilterField> filterFields = new ArrayList<>();
        MainEntityType mainType = (MainEntityType)dataEntityType;
        for (IDataEntityProperty fieldProp: mainType.getAllFields().values()) {
            if (!(fieldProp instanceof IFieldHandle)) {
                continue;
            }
            boolean isFilterField = true;
            IDataEntityType parentType = fieldProp.getParent();
            if (parentType == null || parentType instanceof LinkEntryType) {
                continue;
            }
            if (isOnlyMainEntityField && !(parentType instanceof MainEntityType)) {
                isFilterField = false;
            }
            if (isFilterField) {
                List<FilterField> list = ((IFieldHandle)fieldProp).createFilterFields(mainType);
                list.removeIf(FilterField::isFieldPropAliasEmpty);
                filterFields.addAll(list);
            }
        }
        return filterFields;
    }

    /**
     * Bill type lookups offer only bill types whose billformid number equals the formId custom
     * parameter.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        if ("bos_billtype".equals(event.getRefEntityId())) {
            Map<String, Object> cusParams = this.getView().getFormShowParameter().getCustomParams();
            String formId = (String)cusParams.get("formId");
            List<QFilter> qfList = new ArrayList<>();
            qfList.add(new QFilter("billformid.number", "=", formId));
            event.setCustomQFilters(qfList);
        }
    }
}
