// A stand-in for the platform's Search.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.form.FormView;

public class Search extends Control {
	private final Set<SearchEnterListener> enterListeners = new LinkedHashSet<>();

	public Search(String key, FormView view) {
		super(key, view);
	}

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	/** The user presses Enter with the given text. */
	public void enter(String text) {
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			l.search(e);
		}
	}
}
