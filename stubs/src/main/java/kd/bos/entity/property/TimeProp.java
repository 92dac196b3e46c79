// A stand-in for the platform's TimeProp.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
	public TimeProp() {
		setPropertyType(Integer.class);
		setDefaultValue(null);
	}
}
