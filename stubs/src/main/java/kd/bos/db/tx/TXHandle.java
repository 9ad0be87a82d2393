// Host platform stand-in: handle of a transaction; close commits, or rolls back after markRollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(rollback);
        }
    }
}
