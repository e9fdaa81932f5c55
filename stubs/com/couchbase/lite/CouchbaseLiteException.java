// Stand-in for Couchbase Lite 1.x's CouchbaseLiteException, the error its database calls throw.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }

    public CouchbaseLiteException(Throwable cause) {
        super(cause);
    }
}
