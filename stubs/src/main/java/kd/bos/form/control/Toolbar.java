// A stand-in for the platform's Toolbar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

/** A toolbar; an item may be bound to an operation (definition "items": {"bar_save": "save"}). */
public class Toolbar extends Control {
	private final Map<String, String> items;
	private final Set<IFormPlugin> itemListeners = new LinkedHashSet<>();

	public Toolbar(String key, FormView view, Map<String, String> items) {
		super(key, view);
		this.items = items;
	}

	public void addItemClickListener(IFormPlugin listener) {
		itemListeners.add(listener);
	}

	/** The user clicks an item: beforeItemClick, itemClick, then the bound operation. */
	public void clickItem(String itemKey) {
		String op = items.get(itemKey);
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
		for (IFormPlugin p : new ArrayList<>(itemListeners)) {
			p.beforeItemClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		ItemClickEvent e = new ItemClickEvent(this, itemKey);
		for (IFormPlugin p : new ArrayList<>(itemListeners)) {
			p.itemClick(e);
		}
		if (op != null) {
			OperationResult r = view.invokeOperation(op, OperateOption.create());
			if (!r.isSuccess() && StringUtils.isNotBlank(r.getMessage())) {
				view.showErrorNotification(r.getMessage());
			}
		}
	}
}
