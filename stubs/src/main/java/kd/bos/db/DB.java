// Host platform stand-in: the embedded H2 database (URL from system property kd.db.url), one connection.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static Connection connection;

    public static synchronized Connection getConnection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(
                        System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /** Runs the SQL once per parameter row; returns the update counts. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        // The route argument is never read, so every batch runs on the single embedded connection,
        // whereas the platform's DB runs the statement on the database that the route names.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : paramRows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toParam(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** Runs an update (or DDL) statement with parameters; returns the update count. */
    public static synchronized int update(String sql, Object... params) {
        return executeBatch(null, sql, Collections.singletonList(params))[0];
    }

    /** Runs a query with parameters; rows as arrays in column order (dates as java.util.Date). */
    public static synchronized List<Object[]> rows(String sql, List<Object> params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, toParam(params.get(i)));
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = fromColumn(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static Object toParam(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    private static Object fromColumn(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            // Decimal columns keep 10 places; values come back with at least 2 and no trailing zeros beyond.
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 2 ? d.setScale(2) : d;
        }
        return v;
    }
}
