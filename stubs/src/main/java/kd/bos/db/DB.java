// A stand-in for the platform's DB.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;

// One in-memory H2 database for every route. Statements run on the thread's transaction when one is open.
public class DB {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;

    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection connection) throws Exception;
    }

    /** A new autocommit connection to the database (schema scripts run on the first call). */
    public static Connection openConnection() throws SQLException {
        init();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static synchronized void init() throws SQLException {
        if (initialized) {
            return;
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            runScript(c, "schema/platform.sql");
            runScript(c, "schema/param.sql");
            String extra = System.getProperty("kd.db.init", "");
            for (String name : extra.split(",")) {
                if (!name.isBlank()) {
                    runScript(c, name.trim());
                }
            }
        }
        initialized = true;
    }

    /** Runs an SQL script given as a file path or a classpath resource; a missing resource is skipped. */
    public static void runScript(Connection c, String name) throws SQLException {
        try {
            Path path = Path.of(name);
            InputStream in = Files.isRegularFile(path) ? Files.newInputStream(path)
                    : DB.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            if (in == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(c, reader);
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /** Runs fn on the thread's transaction connection, or on a fresh autocommit connection. */
    public static <T> T withConnection(SqlFunction<T> fn) {
        try {
            TXHandle tx = TXHandle.current();
            if (tx != null) {
                return fn.apply(tx.getConnection());
            }
            try (Connection c = openConnection()) {
                return fn.apply(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /**
     * A clock-seeded counter, unique only within this JVM, unlike the platform's cluster-wide ids.
     */
    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /** Binds positional parameters: SqlParameter values (either type) or plain values. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.SqlParameter sp) {
                bindOne(ps, i + 1, sp.getDbType(), sp.getValue());
            } else {
                ps.setObject(i + 1, jdbcValue(p));
            }
        }
    }

    private static void bindOne(PreparedStatement ps, int index, int dbType, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, dbType);
        } else {
            ps.setObject(index, jdbcValue(value));
        }
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date d && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(d.getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString || v instanceof Enum<?>) {
            return v.toString();
        }
        return v;
    }

    /** A column's value: CLOBs as strings. */
    public static Object readValue(ResultSet rs, int column) throws SQLException {
        Object v = rs.getObject(column);
        return v instanceof Clob ? rs.getString(column) : v;
    }

    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(md.getColumnLabel(i));
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = readValue(rs, i + 1);
            }
            rows.add(new Row(names, values));
        }
        return new DataSet(names, rows);
    }
}
