// A stand-in for the platform's FieldRuleHelper.
package kd.bos.entity.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class FieldRuleHelper {
	/** A field must be entered when its metadata says so. */
	public static boolean isMustInput(MainEntityType type, DynamicObject dataEntity, String fieldKey) {
		IDataEntityProperty prop = type.getProperties().get(fieldKey);
		return prop instanceof DynamicProperty && ((DynamicProperty) prop).isMustInput();
	}
}
