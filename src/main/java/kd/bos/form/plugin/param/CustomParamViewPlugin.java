/*
 * The custom-parameter page (bos_customparam_view) opened by the parameter console. When its data
 * is created it fills entryentity with the stored, enabled rows it edits: with isSys, those of the
 * bos_customparam group groupId; otherwise those of the bos_customparam_app app appId, in sort
 * order. The console saves the grid, so the page has no save of its own.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CustomParamViewPlugin extends AbstractFormPlugin {
	private static final String ENTRY = "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		QFilter filter = new QFilter("enable", "=", "1");
		String entityName;
		String orderBy = null;
		if ("true".equals(showParameter.getCustomParam("isSys"))) {
			entityName = "bos_customparam";
			filter.and(new QFilter("group", "=", Long.parseLong((String) showParameter.getCustomParam("groupId"))));
		} else {
			entityName = "bos_customparam_app";
			filter.and(new QFilter("appid", "=", showParameter.getCustomParam("appId")));
			orderBy = "sort";
		}
		TableValueSetter tableValueSetter = new TableValueSetter();
		tableValueSetter.addField("key", "name", "value");
		for (DynamicObject row : QueryServiceHelper.query(entityName, "key,name,value", new QFilter[] {filter}, orderBy)) {
			tableValueSetter.addRow(row.get("key"), row.get("name"), row.get("value"));
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(ENTRY, tableValueSetter);
	}
}
