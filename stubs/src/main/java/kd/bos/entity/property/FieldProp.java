// A stand-in for the platform's FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A simple-valued field; also used as is for decimal, integer and long fields. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
	private Object defValue;
	private FieldDefValue defValue2;

	public FieldProp() {
	}

	public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}

	public Object getDefValue() { return defValue; }
	public void setDefValue(Object defValue) { this.defValue = defValue; }
	@Override
	public FieldDefValue getDefValue2() { return defValue2; }
	public void setDefValue2(FieldDefValue defValue2) { this.defValue2 = defValue2; }
}
