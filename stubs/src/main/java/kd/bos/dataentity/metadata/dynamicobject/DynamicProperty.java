// A stand-in for the platform's DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a DynamicObjectType; its value lives in the object's slot at getOrdinal(). */
public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private LocaleString displayName;
	private String alias;
	private DynamicObjectType parent;
	private int ordinal = -1;
	private boolean mustInput;

	public DynamicProperty() {
	}

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@Override
	public LocaleString getDisplayName() { return displayName; }
	public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
	@Override
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	@Override
	public DynamicObjectType getParent() { return parent; }
	void setParent(DynamicObjectType parent) { this.parent = parent; }
	void setOrdinal(int ordinal) { this.ordinal = ordinal; }
	public boolean isMustInput() { return mustInput; }
	public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

	@Override
	public Class<?> getPropertyType() {
		return Object.class;
	}

	/** Value a new object starts with. */
	public Object getDefaultValue(DynamicObject owner) {
		return null;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(ordinal);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(ordinal, value);
	}
}
