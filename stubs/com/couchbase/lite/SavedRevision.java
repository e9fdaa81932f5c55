// Stand-in for Couchbase Lite 1.x's SavedRevision: one stored revision of a document.
package com.couchbase.lite;

import java.util.Collections;
import java.util.Map;

public class SavedRevision {
    private final Database database;
    private final Map<String, Object> json;
    final String documentId;
    final String revisionId;
    final boolean deleted;

    SavedRevision(Database database, Map<String, Object> json) {
        this.database = database;
        this.json = Collections.unmodifiableMap(json);
        documentId = (String) json.get("_id");
        revisionId = (String) json.get("_rev");
        deleted = Boolean.TRUE.equals(json.get("_deleted"));
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }

    /**
     * The revision's JSON, read-only: the properties with "_id", "_rev" and, when present,
     * "_attachments" and "_deleted".
     */
    public Map<String, Object> getProperties() {
        return json;
    }

    /**
     * Null when the revision has no attachment of that name.
     */
    public Attachment getAttachment(String name) {
        Map<?, ?> attachments = (Map<?, ?>) json.get("_attachments");
        Map<?, ?> meta = attachments == null ? null : (Map<?, ?>) attachments.get(name);
        return meta == null ? null : new Attachment(database.attachmentFile((String) meta.get("digest")));
    }

    /**
     * A new revision on top of this one, starting from a copy of its properties and attachments.
     */
    public UnsavedRevision createRevision() {
        return new UnsavedRevision(getDocument(), Database.copy(json));
    }
}
