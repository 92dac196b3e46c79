package kd.bos.param;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * Binds stored parameter JSON to the parameter form's entity type, whatever type name the JSON
 * carries, so that values saved under an inherited form still load.
 */
public class ParamDcBinder extends DcBinder {

	public ParamDcBinder(DynamicObjectType dt) {
		super(dt);
	}
}
