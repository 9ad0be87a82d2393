// Host platform stand-in: transactions on the one embedded-database connection.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static int depth;
    private static boolean rollbackOnly;

    /** Starts a transaction (nested calls join the open one); close the handle to end it. */
    public static TXHandle requiresNew() {
        synchronized (DB.class) {
            try {
                if (depth++ == 0) {
                    DB.getConnection().setAutoCommit(false);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    static void end(boolean rollback) {
        synchronized (DB.class) {
            rollbackOnly |= rollback;
            if (--depth > 0) {
                return;
            }
            try {
                if (rollbackOnly) {
                    DB.getConnection().rollback();
                } else {
                    DB.getConnection().commit();
                }
                DB.getConnection().setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                rollbackOnly = false;
            }
        }
    }
}
