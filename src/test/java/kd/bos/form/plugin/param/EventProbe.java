package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Test page plugin that records the custom events its page receives. */
public class EventProbe extends AbstractFormPlugin {
	static final List<CustomEventArgs> EVENTS = new ArrayList<>();

	@Override
	public void customEvent(CustomEventArgs e) {
		EVENTS.add(e);
	}
}
