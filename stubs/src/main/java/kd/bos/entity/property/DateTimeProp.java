// A stand-in for the platform's DateTimeProp.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
	public DateTimeProp() {
		setPropertyType(Date.class);
		setDefaultValue(null);
	}
}
