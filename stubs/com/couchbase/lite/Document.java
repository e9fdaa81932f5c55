// Stand-in for Couchbase Lite 1.x's Document: a document id in a Database, read through its current revision.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The current properties with "_id" and "_rev" (read-only), or null while the document has no
     * saved revision or is deleted.
     */
    public Map<String, Object> getProperties() {
        SavedRevision revision = getCurrentRevision();
        return revision == null ? null : revision.getProperties();
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = getProperties();
        return properties == null ? null : properties.get(key);
    }

    public SavedRevision getCurrentRevision() {
        return database.getCurrentRevision(id);
    }

    /**
     * A new revision holding a copy of the current properties and attachments (empty when none).
     */
    public UnsavedRevision createRevision() {
        SavedRevision current = getCurrentRevision();
        return current != null ? current.createRevision() : new UnsavedRevision(this, new LinkedHashMap<>());
    }

    /**
     * Saves a deletion revision; a document with no current revision cannot be deleted.
     */
    public boolean delete() throws CouchbaseLiteException {
        if (getCurrentRevision() == null) {
            throw new CouchbaseLiteException("document not found: " + id);
        }
        database.saveRevision(id, new HashMap<>(), new HashMap<>(), true);
        return true;
    }

    Database getDatabase() {
        return database;
    }
}
