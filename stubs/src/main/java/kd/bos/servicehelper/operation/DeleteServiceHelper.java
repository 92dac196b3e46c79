// A stand-in for the platform's DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(ORM.storedType(entityName), filters);
    }

    public static int delete(DynamicObjectType entityType, Object[] pks) {
        return ORM.delete(entityType, new QFilter[] { new QFilter("id", "in", pks == null ? new Object[0] : pks) });
    }
}
