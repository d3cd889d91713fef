package kd.bos.db;

import java.util.Collections;

/**
 * Stand-in for the platform's raw SQL access: runs the SQL on the store, inside the transaction open on this
 * thread if there is one.
 */
public class DB {

    /**
     * Runs an update statement and gives the number of rows it changed.
     */
    public static int update(DBRoute route, String sql) {
        return Store.update(sql, Collections.emptyList());
    }
}
