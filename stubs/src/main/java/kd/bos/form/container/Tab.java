// A stand-in for the platform's Tab.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
	private final Set<TabSelectListener> selectListeners = new LinkedHashSet<>();

	public Tab(String key, FormView view) {
		super(key, view);
	}

	public void addTabSelectListener(TabSelectListener listener) {
		selectListeners.add(listener);
	}

	/** Activates a tab page from code (no event). */
	public void activeTab(String tabPageKey) {
		record("activeTab", "tab", tabPageKey);
	}

	/** The user selects a tab page. */
	public void select(String tabPageKey) {
		TabSelectEvent e = new TabSelectEvent(this, tabPageKey);
		for (TabSelectListener l : new ArrayList<>(selectListeners)) {
			l.tabSelected(e);
		}
	}
}
