// A stand-in for the platform's DcJsonSerializer.
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A DynamicObject as a JSON map: "_Type_" = type name, each non-null simple value by property name
 * (dates as "yyyy-MM-dd HH:mm:ss", multi-language texts as lang-to-text maps), collections as arrays of
 * row maps and, when serializeComplexProperty is on, referenced objects as nested maps.
 */
public class DcJsonSerializer {
	public static final String TYPE_KEY = "_Type_";
	private final DcBinder binder;
	private boolean serializeComplexProperty = true;

	public DcJsonSerializer(DcBinder binder) {
		this.binder = binder;
	}

	public void setSerializeComplexProperty(boolean serializeComplexProperty) {
		this.serializeComplexProperty = serializeComplexProperty;
	}

	public String serializeToString(Object dataEntity, Object option) {
		return SerializationUtils.toJsonString(toMap((DynamicObject) dataEntity, true));
	}

	public Map<String, Object> toMap(DynamicObject obj, boolean withType) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (withType) {
			map.put(TYPE_KEY, obj.getDataEntityType().getName());
		}
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = p.getValue(obj);
			if (p instanceof DynamicCollectionProperty) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(toMap(row, false));
				}
				map.put(p.getName(), rows);
			} else if (p instanceof DynamicComplexProperty) {
				if (serializeComplexProperty && v != null) {
					map.put(p.getName(), toMap((DynamicObject) v, false));
				}
			} else if (v != null) {
				map.put(p.getName(), v instanceof Date ? new SimpleDateFormat(DcBinder.DATE_FORMAT).format((Date) v) : v);
			}
		}
		return map;
	}

	/** Reads the JSON map onto existing (or a new object of the binder's type) and returns it. */
	@SuppressWarnings("unchecked")
	public Object deserializeFromString(String json, Object existing) {
		Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
		DynamicObject target = existing != null ? (DynamicObject) existing : binder.getDataEntityType().createInstance();
		if (map != null) {
			fill(target, map);
		}
		return target;
	}

	@SuppressWarnings("unchecked")
	private void fill(DynamicObject obj, Map<String, Object> map) {
		DynamicObjectType type = obj.getDynamicObjectType();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			IDataEntityProperty p = TYPE_KEY.equals(e.getKey()) ? null : binder.findProperty(type, e.getKey());
			Object v = e.getValue();
			if (p == null) {
				continue;
			}
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(obj);
				rows.clear();
				if (v instanceof List) {
					for (Object rowMap : (List<Object>) v) {
						DynamicObject row = new DynamicObject(((DynamicCollectionProperty) p).getItemType());
						fill(row, (Map<String, Object>) rowMap);
						rows.add(row);
					}
				}
			} else if (p instanceof DynamicComplexProperty && v instanceof Map) {
				DynamicObject ref = new DynamicObject(((DynamicComplexProperty) p).getComplexType());
				fill(ref, (Map<String, Object>) v);
				p.setValue(obj, ref);
			} else if (p instanceof DynamicComplexProperty) {
				p.setValue(obj, v);
			} else {
				p.setValue(obj, binder.convertValue(p, v));
			}
		}
	}
}
