// Host platform stand-in: a database route (one embedded database serves every route).
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
