// A stand-in for the platform's DynamicSimpleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {
	private Class<?> propertyType = Object.class;
	private Object defaultValue;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name);
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
	}

	@Override
	public Class<?> getPropertyType() { return propertyType; }
	public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }
	public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

	@Override
	public Object getDefaultValue(DynamicObject owner) {
		return defaultValue;
	}
}
