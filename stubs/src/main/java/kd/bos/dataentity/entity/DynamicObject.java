// A stand-in for the platform's DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An object of a DynamicObjectType: one value slot per property, found by name ignoring case. */
public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private Object[] values = new Object[0];

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		ensure(type.getProperties().size() - 1);
	}

	private void ensure(int index) {
		if (index < values.length) {
			return;
		}
		int old = values.length;
		values = Arrays.copyOf(values, type.getProperties().size());
		for (int i = old; i < values.length; i++) {
			values[i] = ((DynamicProperty) type.getProperties().get(i)).getDefaultValue(this);
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
	}

	private IDataEntityProperty prop(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null) {
			throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
		}
		return p;
	}

	/** The property of this object's type that p stands for (same name when p belongs to another type). */
	private IDataEntityProperty own(IDataEntityProperty p) {
		return p.getParent() == type ? p : type.getProperties().get(p.getName());
	}

	/** Raw slot access by property ordinal. */
	public Object get(int index) {
		ensure(index);
		return values[index];
	}

	public void set(int index, Object value) {
		ensure(index);
		values[index] = value;
	}

	public Object get(String name) {
		return prop(name).getValue(this);
	}

	public Object get(IDataEntityProperty property) {
		IDataEntityProperty p = own(property);
		return p == null ? null : p.getValue(this);
	}

	public void set(String name, Object value) {
		prop(name).setValue(this, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		IDataEntityProperty p = own(property);
		if (p == null) {
			throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + property.getName());
		}
		p.setValue(this, value);
	}

	public String getString(String name) {
		return str(get(name));
	}

	public String getString(int index) {
		return str(get(index));
	}

	public long getLong(String name) {
		return toLong(get(name));
	}

	public long getLong(int index) {
		return toLong(get(index));
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString().trim());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
	}

	private static String str(Object v) {
		return v == null ? null : v.toString();
	}

	private static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : Long.parseLong(s);
	}
}
