// Stand-in for Couchbase Lite 1.x's TransactionalTask: the body of Database.runInTransaction.
package com.couchbase.lite;

public interface TransactionalTask {
    /**
     * Returns true to keep the changes, false to roll them back.
     */
    boolean run();
}
