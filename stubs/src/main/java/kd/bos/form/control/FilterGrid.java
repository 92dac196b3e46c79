// A stand-in for the platform's FilterGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
	private final Set<BeforeFilterF7SelectListener> f7Listeners = new LinkedHashSet<>();
	private final FilterGridState state = new FilterGridState();
	private String entityNumber;

	public FilterGrid(String key, FormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public void setFilterColumns(List<Map<String, Object>> columns) {
		record("setFilterColumns", "columns", columns);
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/** Sets the grid's condition (from code, or the user's edit). */
	public void SetValue(FilterCondition condition) {
		state.filterCondition = condition;
		record("setFilterValue", "value", condition);
	}

	public FilterGridState getFilterGridState() {
		return state;
	}

	/** The user opens the lookup of a basedata column: listeners may add filters, then the list is shown. */
	public BeforeFilterF7SelectEvent f7Select(String fieldName, String refEntityId) {
		BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, refEntityId);
		for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
			l.beforeF7Select(e);
		}
		ListShowParameter list = ShowFormHelper.createShowListForm(refEntityId, false);
		list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
		view.showForm(list);
		return e;
	}

	/** The lookup of a basedata column of the grid's entity, as the user opens it on the grid. */
	public BeforeFilterF7SelectEvent f7Select(String fieldName) {
		return f7Select(fieldName, ((BasedataProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldName)).getBaseEntityId());
	}

	public static class FilterGridState {
		private FilterCondition filterCondition;

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}
	}
}
