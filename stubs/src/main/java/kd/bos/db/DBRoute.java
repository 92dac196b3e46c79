// A stand-in for the platform's DBRoute.
package kd.bos.db;

// All routes share the one in-memory database.
public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
