// A stand-in for the platform's FormConfig.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.IFormPlugin;

/** A form's runtime settings from its definition: caption ("name"), app id, model type and plugin class names. */
public class FormConfig {
	private String formId;
	private LocaleString caption;
	private String appId;
	private String modelType;
	private List<String> plugins = new ArrayList<>();

	public String getFormId() { return formId; }
	public void setFormId(String formId) { this.formId = formId; }
	public LocaleString getCaption() { return caption; }
	public void setCaption(LocaleString caption) { this.caption = caption; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getModelType() { return modelType; }
	public void setModelType(String modelType) { this.modelType = modelType; }
	public List<String> getPlugins() { return plugins; }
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
