// A stand-in for the platform's FormMetadataCache.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;

public class FormMetadataCache {
	/** The form's settings from metadata/<formId>.json, or null when it has no definition. */
	@SuppressWarnings("unchecked")
	public static FormConfig getFormConfig(String formId) {
		Map<String, Object> json = MetadataDao.loadJson(formId);
		if (json == null) {
			return null;
		}
		FormConfig config = new FormConfig();
		config.setCaption(MetadataDao.toLocaleString(json.get("name")));
		config.setPlugins(new ArrayList<>((List<String>) json.getOrDefault("plugins", new ArrayList<>())));
		return config;
	}
}
