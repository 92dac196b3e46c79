// A stand-in for the platform's Control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

/** A control of a page; it dispatches only to the listeners registered on it. */
public class Control {
	protected final String key;
	protected final FormView view;
	private final Set<IFormPlugin> clickListeners = new LinkedHashSet<>();

	public Control(String key, FormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(IFormPlugin listener) {
		clickListeners.add(listener);
	}

	/** The user clicks the control. */
	public void click() {
		EventObject e = new EventObject(this);
		for (IFormPlugin p : new ArrayList<>(clickListeners)) {
			p.click(e);
		}
	}

	protected void record(String name, Object... keyValues) {
		Object[] kv = new Object[keyValues.length + 2];
		kv[0] = "key";
		kv[1] = key;
		System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
		view.addAction(name, FormView.args(kv));
	}
}
