package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction control, on the store of this JVM.
 */
public class TX {

    /**
     * Opens a new transaction, apart from any open one; it commits when its handle is closed, unless marked
     * for rollback.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
