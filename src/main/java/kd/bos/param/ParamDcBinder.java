package kd.bos.param;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * Binds stored parameter JSON onto the parameter form's entity type.
 */
public class ParamDcBinder extends DcBinder {

	public ParamDcBinder(DynamicObjectType dt) {
		super(dt);
	}
}
