// A stand-in for the platform's TextProp.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
	public TextProp() {
		setPropertyType(String.class);
		setDefaultValue(null);
	}
}
