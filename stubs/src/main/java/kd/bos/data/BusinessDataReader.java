// A stand-in for the platform's BusinessDataReader.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataReader {
    /**
     * This stub ignores loadReferenceData, which the platform uses to decide whether referenced
     * data is loaded.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return ORM.loadByPks(type, pks).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        Map<Object, DynamicObject> map = ORM.loadByPks(type, new Object[] { pk });
        return map.isEmpty() ? null : map.values().iterator().next();
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return ORM.loadByPks(type, pks);
    }
}
