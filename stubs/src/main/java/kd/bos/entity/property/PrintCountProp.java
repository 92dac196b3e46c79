// A stand-in for the platform's PrintCountProp.
package kd.bos.entity.property;

public class PrintCountProp extends FieldProp {
	public PrintCountProp() {
		setPropertyType(Integer.class);
		setDefaultValue(0);
	}
}
