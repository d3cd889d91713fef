package kd.bos.db.tx;

import kd.bos.db.Store;

/**
 * Stand-in for the platform's handle of an open transaction.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.end(!rollback);
    }
}
