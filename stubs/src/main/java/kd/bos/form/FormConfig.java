// A stand-in for the platform's FormConfig.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.IFormPlugin;

/** A form's runtime settings from its definition: caption ("name") and plugin class names. */
public class FormConfig {
	private LocaleString caption;
	private List<String> plugins = new ArrayList<>();

	public LocaleString getCaption() { return caption; }
	public void setCaption(LocaleString caption) { this.caption = caption; }
	public void setPlugins(List<String> plugins) { this.plugins = plugins; }

	/** New instances of the form's plugin classes (public no-argument constructors), in definition order. */
	public List<IFormPlugin> createPlugin(Class<?> caller, String formId) {
		List<IFormPlugin> list = new ArrayList<>(plugins.size());
		for (String className : plugins) {
			try {
				list.add((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create plugin " + className + " of form " + formId, e);
			}
		}
		return list;
	}
}
