// Stand-in for Couchbase Lite 1.x's QueryRow: one row of a query, emitted for a document.
package com.couchbase.lite;

public class QueryRow {
    private final Database database;
    final String documentId;
    final Object key;

    QueryRow(Database database, String documentId, Object key) {
        this.database = database;
        this.documentId = documentId;
        this.key = key;
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }
}
