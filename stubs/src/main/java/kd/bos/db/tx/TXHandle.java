// A stand-in for the platform's TXHandle.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

// A handle either owns a JDBC transaction (its own connection) or joins its parent's.
public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final TXHandle owner;
    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.owner = joined == null ? null : joined.owner();
        try {
            if (owner == null) {
                connection = DB.openConnection();
                connection.setAutoCommit(false);
            } else {
                connection = owner.connection;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        STACK.get().push(this);
    }

    private TXHandle owner() {
        return owner == null ? this : owner;
    }

    /** The innermost open handle of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        STACK.get().remove(this);
        if (owner != null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
