// A stand-in for the platform's SingleORM.
package kd.bos.orm.query.dataentity;

import java.sql.ResultSetMetaData;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SingleORM {
    /** Runs the SQL as written; each row is a plain object whose properties are the result columns. */
    public static DynamicObjectCollection query(DBRoute route, String sql, Object[] params) {
        return DB.query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            DynamicObjectType type = new DynamicObjectType("sqlrow");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                type.registerSimpleProperty(new DynamicSimpleProperty(md.getColumnLabel(i), Object.class, null));
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(i - 1, DB.readValue(rs, i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
