// A stand-in for the platform's DynamicComplexProperty.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding one referenced DynamicObject. */
public class DynamicComplexProperty extends DynamicProperty {
	private DynamicObjectType complexType;

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name);
		this.complexType = complexType;
	}

	public DynamicObjectType getComplexType() { return complexType; }
	public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }

	public DynamicObjectType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	@Override
	public Class<?> getPropertyType() {
		return kd.bos.dataentity.entity.DynamicObject.class;
	}
}
