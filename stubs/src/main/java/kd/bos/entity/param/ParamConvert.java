// A stand-in for the platform's ParamConvert.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/** Turns per-org parameter maps ({orgId, data, lockfields}) into a grid keyed by org and parameter key. */
public class ParamConvert {
	public static List<String> getParamItems(String formId) {
		List<String> items = new ArrayList<>();
		for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
			items.add(prop.getName());
		}
		return items;
	}

	public static Map<ParamKey, ParamRow> getParamFormatRows(List<Map<String, Object>> orgParams, List<String> items) {
		Map<ParamKey, ParamRow> rows = new LinkedHashMap<>();
		for (Map<String, Object> orgParam : orgParams) {
			Object data = orgParam.get("data");
			List<String> locked = Arrays.asList(String.valueOf(orgParam.get("lockfields")).split(","));
			for (String item : items) {
				Object value = data instanceof DynamicObject ? ((DynamicObject) data).get(item)
						: data instanceof Map ? ((Map<?, ?>) data).get(item) : null;
				rows.put(new ParamKey(orgParam.get("orgId"), item),
						new ParamRow(value == null ? null : String.valueOf(value), locked.contains(item)));
			}
		}
		return rows;
	}
}
