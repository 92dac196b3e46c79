// A stand-in for the platform's DcBinder.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Tells DcJsonSerializer the type to read into and how JSON values become property values. */
public class DcBinder {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private final DynamicObjectType dataEntityType;
	private boolean onlyDbProperty = true;

	public DcBinder(DynamicObjectType dataEntityType) {
		this.dataEntityType = dataEntityType;
	}

	public DynamicObjectType getDataEntityType() { return dataEntityType; }
	public void setOnlyDbProperty(boolean onlyDbProperty) { this.onlyDbProperty = onlyDbProperty; }

	/** The property a JSON key binds to, or null to skip the key. */
	public IDataEntityProperty findProperty(DynamicObjectType type, String key) {
		return type.getProperties().get(key);
	}

	/** The value a simple property gets from a JSON value. */
	public Object convertValue(IDataEntityProperty property, Object jsonValue) {
		return convert(jsonValue, property.getPropertyType());
	}

	@SuppressWarnings("unchecked")
	public static Object convert(Object v, Class<?> type) {
		if (v == null || type == null || type == Object.class || type.isInstance(v)) {
			return v;
		}
		String s = v.toString().trim();
		if (type == String.class) {
			return v instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) v) : v.toString();
		}
		if (type == LocaleString.class) {
			return v instanceof Map ? new LocaleString((Map<String, String>) v) : new LocaleString(v.toString());
		}
		if (type == Boolean.class) {
			return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (type == Date.class) {
			if (v instanceof Number) {
				return new Date(((Number) v).longValue());
			}
			if (s.isEmpty()) {
				return null;
			}
			for (String f : new String[] { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
				try {
					return new SimpleDateFormat(f).parse(s);
				} catch (ParseException e) {
					// next format
				}
			}
			throw new IllegalArgumentException("Not a date: " + s);
		}
		if (Number.class.isAssignableFrom(type)) {
			if (v instanceof Boolean) {
				s = (Boolean) v ? "1" : "0";
			}
			if (s.isEmpty()) {
				return null;
			}
			BigDecimal d = new BigDecimal(s);
			if (type == BigDecimal.class) {
				return d;
			}
			if (type == Integer.class) {
				return d.intValue();
			}
			if (type == Long.class) {
				return d.longValue();
			}
		}
		return v;
	}
}
