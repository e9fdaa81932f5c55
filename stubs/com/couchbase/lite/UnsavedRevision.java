// Stand-in for Couchbase Lite 1.x's UnsavedRevision: a new revision being built, stored by save().
package com.couchbase.lite;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnsavedRevision {
    private final Document document;
    private Map<String, Object> properties;
    private final Map<String, InputStream> newContents = new HashMap<>();

    UnsavedRevision(Document document, Map<String, Object> properties) {
        this.document = document;
        this.properties = properties;
    }

    /**
     * The live, changeable properties that save() stores.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the properties with a copy of these; attachments are kept only if they carry the
     * "_attachments" entry.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = Database.copy(properties);
    }

    /**
     * Adds or replaces an attachment; the stream is read when the revision is saved.
     */
    public void setAttachment(String name, String contentType, InputStream content) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("content_type", contentType);
        attachments(true).put(name, meta);
        newContents.put(name, content);
    }

    public void removeAttachment(String name) {
        Map<String, Object> attachments = attachments(false);
        if (attachments != null) {
            attachments.remove(name);
        }
        newContents.remove(name);
    }

    /**
     * A copy of the attachment names.
     */
    public List<String> getAttachmentNames() {
        Map<String, Object> attachments = attachments(false);
        return attachments == null ? new ArrayList<>() : new ArrayList<>(attachments.keySet());
    }

    public SavedRevision save() throws CouchbaseLiteException {
        return document.getDatabase().saveRevision(document.getId(), properties, newContents, false);
    }

    private Map<String, Object> attachments(boolean create) {
        Object attachments = properties.get("_attachments");
        if (!(attachments instanceof Map) && create) {
            attachments = new LinkedHashMap<String, Object>();
            properties.put("_attachments", attachments);
        }
        return attachments instanceof Map ? (Map<String, Object>) attachments : null;
    }
}
