// A stand-in for the platform's MetadataDao.
package kd.bos.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * Form and entity definitions: the JSON file metadata/<number>.json, looked up first in the folder named
 * by the system property kd.metadata.dir, then on the classpath. A definition's id is its number.
 */
public class MetadataDao {
	public static final String DIR_PROPERTY = "kd.metadata.dir";

	/** The parsed definition, or null when there is none. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadJson(String number) {
		if (number == null || number.trim().isEmpty()) {
			return null;
		}
		try {
			String dir = System.getProperty(DIR_PROPERTY);
			File file = dir == null ? null : new File(dir, number + ".json");
			if (file != null && file.isFile()) {
				return SerializationUtils.getMapper().readValue(file, Map.class);
			}
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			try (InputStream in = (cl != null ? cl : MetadataDao.class.getClassLoader())
					.getResourceAsStream("metadata/" + number + ".json")) {
				return in == null ? null : SerializationUtils.getMapper().readValue(in, Map.class);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Bad metadata " + number + ": " + e.getMessage(), e);
		}
	}

	/** A definition's "name" (text or lang-to-text map) as a LocaleString. */
	@SuppressWarnings("unchecked")
	public static LocaleString toLocaleString(Object name) {
		if (name == null) {
			return null;
		}
		return name instanceof Map ? new LocaleString((Map<String, String>) name) : new LocaleString(name.toString());
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		return loadJson(number) == null ? null : number;
	}

	/** The entity's root (a BillEntity when it names a bill parameter form) and its fields, entry fields included. */
	@SuppressWarnings("unchecked")
	public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
		Map<String, Object> json = loadJson(id);
		if (json == null) {
			return null;
		}
		MainEntity root = json.get("billParameter") != null || "BillFormModel".equals(json.get("modelType"))
				? new BillEntity((String) json.get("billParameter")) : new MainEntity();
		root.setKey(id);
		List<EntityItem<?>> items = new ArrayList<>();
		items.add(root);
		addFields(items, (List<Map<String, Object>>) json.get("fields"));
		return new EntityMetadata(items);
	}

	@SuppressWarnings("unchecked")
	private static void addFields(List<EntityItem<?>> items, List<Map<String, Object>> fields) {
		for (Map<String, Object> f : fields == null ? List.<Map<String, Object>>of() : fields) {
			String type = String.valueOf(f.get("type"));
			Field<?> field = "timerange".equalsIgnoreCase(type)
					? new TimeRangeField((String) f.get("start"), (String) f.get("end")) : new Field<>();
			field.setKey((String) f.get("key"));
			items.add(field);
			addFields(items, (List<Map<String, Object>>) f.get("fields"));
		}
	}
}
