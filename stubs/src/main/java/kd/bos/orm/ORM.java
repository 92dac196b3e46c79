// A stand-in for the platform's ORM.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

// Entity storage on H2: the entity's table is its alias, a property's column is its alias; the static
// methods are what the entity service stand-ins share.
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return queryRows(entityName, selectFields, filters, null, -1);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryRows(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored entity type: the given type when it names a table, else the metadata type of its name. */
    public static DynamicObjectType storedType(DynamicObjectType type) {
        if (type.getAlias() != null && !type.getAlias().isBlank()) {
            return type;
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }

    public static DynamicObjectType storedType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static String pkColumn(DynamicObjectType type) {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null || pk.getAlias() == null || pk.getAlias().isBlank() ? "FID" : pk.getAlias();
    }

    /** The column of a property name: "id", a mapped property, "x_id"/"x.id" of a reference, else the name itself. */
    public static String column(DynamicObjectType type, String property) {
        String name = property.trim();
        if ("id".equalsIgnoreCase(name) || (type.getPrimaryKey() != null && type.getPrimaryKey().getName().equalsIgnoreCase(name))) {
            return pkColumn(type);
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && (name.toLowerCase(Locale.ROOT).endsWith("_id") || name.toLowerCase(Locale.ROOT).endsWith(".id"))) {
            p = type.getProperties().get(name.substring(0, name.length() - 3));
        }
        return p != null && p.getAlias() != null && !p.getAlias().isBlank() ? p.getAlias() : name;
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> column(type, p), params));
                }
            }
        }
        return sql.toString();
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+", 2);
            parts.add(column(type, words[0]) + (words.length > 1 ? " " + words[1] : ""));
        }
        return " ORDER BY " + String.join(", ", parts);
    }

    /** Result names and columns of a select list such as "id, number, a.b as c"; "*" or empty selects all columns. */
    private static Map<String, String> selectList(DynamicObjectType type, String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim())) {
            if (type.getPrimaryKey() != null) {
                fields.put(type.getPrimaryKey().getName(), pkColumn(type));
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && p.getAlias() != null && !p.getAlias().isBlank()) {
                    fields.putIfAbsent(p.getName(), p.getAlias());
                }
            }
            return fields;
        }
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            fields.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), column(type, parts[0]));
        }
        return fields;
    }

    private static Class<?> plainType(DynamicObjectType type, String field) {
        IDataEntityProperty p = type.getProperties().get(field);
        if (p == null || p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty) {
            return "id".equalsIgnoreCase(field) && type.getPrimaryKey() != null ? type.getPrimaryKey().getPropertyType() : Object.class;
        }
        return p.getPropertyType() == LocaleString.class ? String.class : p.getPropertyType();
    }

    private static List<Object[]> select(DynamicObjectType type, Map<String, String> fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + String.join(", ", fields.values()) + " FROM " + type.getAlias() + where(type, filters, params)
                + orderBy(type, orderBy) + (top > 0 ? " LIMIT " + top : "");
        return DB.query(null, sql, params.toArray(), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = DB.readValue(rs, i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Plain rows whose properties are the selected field names (aliases kept). */
    public static DynamicObjectCollection queryRows(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = storedType(entityName);
        Map<String, String> fields = selectList(type, selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String name : fields.keySet()) {
            rowType.registerSimpleProperty(new DynamicSimpleProperty(name, plainType(type, name), null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : select(type, fields, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(i, convert(values[i], rowType.getProperties().get(i).getPropertyType()));
            }
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = storedType(entityName);
        Map<String, String> fields = selectList(type, selectFields);
        List<String> names = new ArrayList<>(fields.keySet());
        List<Row> rows = new ArrayList<>();
        for (Object[] values : select(type, fields, filters, orderBy, -1)) {
            rows.add(new Row(names, values));
        }
        return new DataSet(names, rows);
    }

    /** Full objects of the stored type matching the filters, one per primary key, in query order. */
    public static Map<Object, DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
        DynamicObjectType stored = storedType(type);
        if (stored.getAlias() == null || stored.getAlias().isBlank()) {
            return new LinkedHashMap<>();
        }
        return load(stored, filters, orderBy, 0);
    }

    public static Map<Object, DynamicObject> loadByPks(DynamicObjectType type, Object[] pks) {
        return load(type, new QFilter[] { new QFilter("id", "in", pks == null ? new Object[0] : pks) }, null);
    }

    private static Map<Object, DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy, int depth) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + where(type, filters, params) + orderBy(type, orderBy);
        List<Map<String, Object>> records = DB.query(null, sql, params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> record = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    record.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), DB.readValue(rs, i));
                }
                list.add(record);
            }
            return list;
        });
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        String pkColumn = pkColumn(type).toUpperCase(Locale.ROOT);
        for (Map<String, Object> record : records) {
            Object pk = type.getPrimaryKey() == null ? record.get(pkColumn) : convert(record.get(pkColumn), type.getPrimaryKey().getPropertyType());
            if (!result.containsKey(pk)) {
                result.put(pk, toObject(type, record, depth));
            }
        }
        return result;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record, int depth) {
        DynamicObject obj = new DynamicObject(type);
        if (type.getPrimaryKey() != null) {
            obj.set(type.getPrimaryKey(), convert(record.get(pkColumn(type).toUpperCase(Locale.ROOT)), type.getPrimaryKey().getPropertyType()));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String alias = p.getAlias();
            if (p instanceof DynamicCollectionProperty rows && rows.getItemType().getAlias() != null) {
                obj.getDynamicObjectCollection(p.getName()).addAll(
                        load(rows.getItemType(), new QFilter[] { new QFilter("FID", "=", obj.getPkValue()) }, "id", depth).values());
                continue;
            }
            if (p == type.getPrimaryKey() || p instanceof DynamicCollectionProperty || alias == null || alias.isBlank()
                    || !record.containsKey(alias.toUpperCase(Locale.ROOT))) {
                continue;
            }
            Object value = record.get(alias.toUpperCase(Locale.ROOT));
            if (p instanceof DynamicComplexProperty complex) {
                IDataEntityProperty idProp = type.getProperties().get(p.getName() + "_id");
                if (idProp != null) {
                    obj.set(idProp, convert(value, idProp.getPropertyType()));
                }
                if (depth < 1 && !isEmptyId(value)) {
                    DynamicObject ref = loadReference(complex, value, depth);
                    if (ref != null) {
                        obj.set(p, ref);
                    }
                }
            } else {
                obj.set(p, convert(value, p.getPropertyType()));
            }
        }
        return obj;
    }

    /** The referenced object, or null when it is missing or its entity is not stored. */
    private static DynamicObject loadReference(DynamicComplexProperty complex, Object id, int depth) {
        try {
            DynamicObjectType stored = complex.getComplexType() == null ? null : storedType(complex.getComplexType());
            if (stored == null || stored.getAlias() == null || stored.getAlias().isBlank()) {
                return null;
            }
            Map<Object, DynamicObject> refs = load(stored, new QFilter[] { new QFilter("id", "=", id) }, null, depth + 1);
            return refs.isEmpty() ? null : refs.values().iterator().next();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || id.toString().isBlank() || (id instanceof Number n && n.longValue() == 0);
    }

    /**
     * Inserts or updates each object by primary key on its type's table; an empty key gets a new id. The rows of a
     * collection whose item type names a table replace the object's rows there, linked to it by FID.
     */
    public static void save(DynamicObject[] objects) {
        save(objects, null);
    }

    private static void save(DynamicObject[] objects, Object ownerPk) {
        for (DynamicObject obj : objects) {
            DynamicObjectType type = storedType(obj.getDynamicObjectType());
            String table = type.getAlias();
            IDataEntityProperty pkProp = obj.getDynamicObjectType().getPrimaryKey();
            Object pk = obj.getPkValue();
            boolean exists = false;
            if (isEmptyId(pk)) {
                long id = DB.genGlobalLongId();
                pk = pkProp != null && pkProp.getPropertyType() == String.class ? String.valueOf(id) : (Object) id;
                if (pkProp != null) {
                    obj.set(pkProp, pk);
                }
            } else {
                Object key = pk;
                exists = DB.query(null, "SELECT 1 FROM " + table + " WHERE " + pkColumn(type) + " = ?", new Object[] { key }, ResultSet::next);
            }
            List<String> tableColumns = DB.query(null, "SELECT * FROM " + table + " WHERE 1=0", null, rs -> {
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    names.add(rs.getMetaData().getColumnLabel(i).toUpperCase(Locale.ROOT));
                }
                return names;
            });
            Map<String, Object> values = new LinkedHashMap<>();
            values.put(pkColumn(type).toUpperCase(Locale.ROOT), pk);
            if (ownerPk != null) {
                values.put("FID", ownerPk);
            }
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                String alias = p.getAlias();
                if (p == pkProp || p instanceof DynamicCollectionProperty || alias == null || alias.isBlank()
                        || !tableColumns.contains(alias.toUpperCase(Locale.ROOT))) {
                    continue;
                }
                Object value = obj.get(p);
                if (p instanceof DynamicComplexProperty) {
                    IDataEntityProperty idProp = obj.getDynamicObjectType().getProperties().get(p.getName() + "_id");
                    Object id = idProp == null ? null : obj.get(idProp);
                    value = !isEmptyId(id) ? id : value instanceof DynamicObject ref ? ref.getPkValue() : value;
                } else if (value instanceof LocaleString || (value == null && exists && p.getPropertyType() == String.class)) {
                    value = value == null || value.toString().isEmpty() ? " " : value.toString();
                }
                if (values.get(alias.toUpperCase(Locale.ROOT)) == null) {
                    values.put(alias.toUpperCase(Locale.ROOT), value);
                }
            }
            if (!exists) {
                values.values().removeIf(v -> v == null);
            }
            List<String> columns = new ArrayList<>(values.keySet());
            String sql;
            List<Object> params = new ArrayList<>(values.values());
            if (exists) {
                columns.remove(0);
                params.remove(0);
                params.add(pk);
                sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + pkColumn(type) + " = ?";
            } else {
                sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)";
            }
            DB.update(null, sql, params.toArray());
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p instanceof DynamicCollectionProperty rows && rows.getItemType().getAlias() != null) {
                    DB.update(null, "DELETE FROM " + rows.getItemType().getAlias() + " WHERE FID = ?", new Object[] { pk });
                    save(obj.getDynamicObjectCollection(p.getName()).toArray(new DynamicObject[0]), pk);
                }
            }
        }
    }

    public static int delete(DynamicObjectType type, QFilter[] filters) {
        DynamicObjectType stored = storedType(type);
        List<Object> params = new ArrayList<>();
        return DB.update(null, "DELETE FROM " + stored.getAlias() + where(stored, filters, params), params.toArray());
    }

    /** A stored value as the property's type. */
    public static Object convert(Object v, Class<?> t) {
        if (v == null || t == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        String s = v.toString().trim();
        if (t == Long.class) {
            return v instanceof Number n ? n.longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
        }
        if (t == Integer.class) {
            return v instanceof Number n ? n.intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
        }
        if (t == Boolean.class) {
            return v instanceof Number n ? n.intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (t == String.class) {
            return v.toString();
        }
        if (t == LocaleString.class) {
            return new LocaleString(v.toString());
        }
        return v;
    }
}
