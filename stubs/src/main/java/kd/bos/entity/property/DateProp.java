// A stand-in for the platform's DateProp.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
	public DateProp() {
		setPropertyType(Date.class);
		setDefaultValue(null);
	}
}
