// A stand-in for the platform's BasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A basedata field: clicking it opens the lookup list (F7); the rows picked there become its value. */
public class BasedataEdit extends FieldEdit {
	private final String refEntityId;
	private final Set<BeforeF7SelectListener> f7Listeners = new LinkedHashSet<>();

	public BasedataEdit(String key, FormView view, String refEntityId) {
		super(key, view);
		this.refEntityId = refEntityId;
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	@Override
	public void click() {
		ListShowParameter list = ShowFormHelper.createShowListForm(refEntityId, this instanceof MulBasedataEdit);
		list.setMultiSelect(this instanceof MulBasedataEdit);
		list.setCloseCallBack(new CloseCallBack(this, key));
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, list);
		for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
			l.beforeF7Select(e);
		}
		view.showForm(list);
	}

	/** The lookup list closed with the picked rows. */
	public void f7Selected(Object returnData) {
		if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
			return;
		}
		ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
		if (this instanceof MulBasedataEdit) {
			view.getModel().setValue(key, rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
		} else {
			view.getModel().setValue(key, rows.get(0).getPrimaryKeyValue());
		}
	}
}
