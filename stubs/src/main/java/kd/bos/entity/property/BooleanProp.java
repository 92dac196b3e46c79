// A stand-in for the platform's BooleanProp.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
	public BooleanProp() {
		setPropertyType(Boolean.class);
		setDefaultValue(Boolean.FALSE);
	}
}
