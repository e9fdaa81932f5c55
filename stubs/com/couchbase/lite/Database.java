// Stand-in for Couchbase Lite 1.x's Database: documents kept as JSON, one file each, with attachment files beside them.
package com.couchbase.lite;

import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every method is safe to call from any thread: the state is guarded by this object's lock, and a
 * transaction holds it while its task runs. Revision ids are "<generation>-<random hex>".
 */
public class Database {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File docsDir;
    private final File attachmentsDir;
    /** The current revision of each document by id, deleted documents included. */
    private final Map<String, SavedRevision> revisions = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, ReplicationFilter> filters = new HashMap<>();
    private final List<Replication> replications = new CopyOnWriteArrayList<>();
    /** While a transaction runs: the revision each changed document had before it (null if new). */
    private Map<String, SavedRevision> transactionBackup;

    Database(File dir) throws CouchbaseLiteException {
        docsDir = new File(dir, "docs");
        attachmentsDir = new File(dir, "attachments");
        docsDir.mkdirs();
        attachmentsDir.mkdirs();
        File[] files = docsDir.listFiles();
        if (files == null || !attachmentsDir.isDirectory()) {
            throw new CouchbaseLiteException("cannot create database in " + dir);
        }
        try {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    SavedRevision revision = new SavedRevision(this, JSON.readValue(file, Map.class));
                    revisions.put(revision.documentId, revision);
                }
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    /**
     * The document with this id, saved or not yet; null for a null or empty id.
     */
    public Document getDocument(String documentId) {
        if (documentId == null || documentId.isEmpty()) {
            return null;
        }
        // A new Document on every call; Couchbase Lite keeps one cached Document object per id.
        return new Document(this, documentId);
    }

    /**
     * Null unless the document has a saved, not deleted revision.
     */
    public Document getExistingDocument(String documentId) {
        Document document = getDocument(documentId);
        return document != null && document.getCurrentRevision() != null ? document : null;
    }

    /**
     * A new document with a generated id; it is stored on its first save.
     */
    public Document createDocument() {
        return new Document(this, UUID.randomUUID().toString());
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this);
            views.put(name, view);
        }
        return view;
    }

    /**
     * Rows keyed by document id, one per document that is not deleted.
     */
    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public synchronized void setFilter(String name, ReplicationFilter filter) {
        filters.put(name, filter);
    }

    public synchronized ReplicationFilter getFilter(String name) {
        return filters.get(name);
    }

    public Replication createPushReplication(URL url) {
        Replication replication = new Replication(this, url, true);
        replications.add(replication);
        return replication;
    }

    public Replication createPullReplication(URL url) {
        Replication replication = new Replication(this, url, false);
        replications.add(replication);
        return replication;
    }

    /**
     * Runs the task holding the database; when it returns false or throws, every document it
     * saved or deleted goes back to its earlier revision (the exception is passed on).
     */
    public boolean runInTransaction(TransactionalTask task) {
        boolean committed = false;
        boolean changed;
        synchronized (this) {
            Map<String, SavedRevision> outer = transactionBackup;
            Map<String, SavedRevision> touched = new HashMap<>();
            transactionBackup = touched;
            try {
                committed = task.run();
            } finally {
                transactionBackup = outer;
                for (Map.Entry<String, SavedRevision> entry : touched.entrySet()) {
                    if (!committed) {
                        restore(entry.getKey(), entry.getValue());
                    } else if (outer != null && !outer.containsKey(entry.getKey())) {
                        outer.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            changed = committed && outer == null && !touched.isEmpty();
        }
        if (changed) {
            changed();
        }
        return committed;
    }

    /**
     * The current revision, or null when the document was never saved or is deleted.
     */
    synchronized SavedRevision getCurrentRevision(String documentId) {
        SavedRevision revision = revisions.get(documentId);
        return revision == null || revision.deleted ? null : revision;
    }

    synchronized List<SavedRevision> getCurrentRevisions() {
        List<SavedRevision> result = new ArrayList<>();
        for (SavedRevision revision : revisions.values()) {
            if (!revision.deleted) {
                result.add(revision);
            }
        }
        return result;
    }

    /**
     * Every document's current revision, deleted ones included (used by Replication).
     */
    public synchronized List<SavedRevision> getAllRevisions() {
        return new ArrayList<>(revisions.values());
    }

    /**
     * The current revision id, deleted documents included; null when unknown (used by Replication).
     */
    public synchronized String getRevisionId(String documentId) {
        SavedRevision revision = revisions.get(documentId);
        return revision == null ? null : revision.revisionId;
    }

    /**
     * The content of an attachment by its digest (used by Replication).
     */
    public byte[] getAttachmentContent(String digest) throws CouchbaseLiteException {
        try {
            return Files.readAllBytes(attachmentFile(digest).toPath());
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    /**
     * Stores a pulled revision as it is, if the document is still at expectedRevisionId (used by
     * Replication). Returns false when the document changed meanwhile.
     */
    public boolean putRemoteRevision(Map<String, Object> json, Map<String, byte[]> contents, String expectedRevisionId) throws CouchbaseLiteException {
        synchronized (this) {
            if (!Objects.equals(getRevisionId((String) json.get("_id")), expectedRevisionId)) {
                return false;
            }
            store(json, contents);
        }
        changed();
        return true;
    }

    /**
     * Saves a new revision on top of the current one. "_attachments" in the properties lists the
     * attachments kept; newContents holds the content of those set in this revision.
     */
    SavedRevision saveRevision(String documentId, Map<String, Object> properties, Map<String, InputStream> newContents, boolean deleted) throws CouchbaseLiteException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_id", documentId);
        json.putAll(properties);
        // The caller's "_rev" is dropped, so no save ever conflicts; Couchbase Lite rejects one
        // whose "_rev" is not current with a 409 conflict.
        json.remove("_rev");
        json.remove("_deleted");
        Map<String, byte[]> contents = new HashMap<>();
        Object attachments = json.remove("_attachments");
        if (attachments instanceof Map && !((Map<?, ?>) attachments).isEmpty()) {
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) attachments).entrySet()) {
                Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) entry.getValue());
                InputStream content = newContents.get(entry.getKey());
                if (content != null) {
                    byte[] bytes = readAll(content);
                    String digest = digestOf(bytes);
                    meta.put("digest", digest);
                    meta.put("length", bytes.length);
                    contents.put(digest, bytes);
                }
                kept.put((String) entry.getKey(), meta);
            }
            json.put("_attachments", kept);
        }
        if (deleted) {
            json.put("_deleted", true);
        }
        SavedRevision saved;
        boolean inTransaction;
        synchronized (this) {
            SavedRevision current = revisions.get(documentId);
            int generation = current == null ? 0 : Integer.parseInt(current.revisionId.substring(0, current.revisionId.indexOf('-')));
            json.put("_rev", (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", ""));
            saved = store(json, contents);
            inTransaction = transactionBackup != null;
        }
        if (!inTransaction) {
            changed();
        }
        return saved;
    }

    File attachmentFile(String digest) {
        return new File(attachmentsDir, digest + ".blob");
    }

    static Map<String, Object> copy(Map<String, Object> properties) {
        try {
            return JSON.readValue(JSON.writeValueAsBytes(properties), LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Writes the attachment contents and the document file, then makes the revision current.
     * Caller holds the lock.
     */
    private SavedRevision store(Map<String, Object> json, Map<String, byte[]> contents) throws CouchbaseLiteException {
        try {
            for (Map.Entry<String, byte[]> entry : contents.entrySet()) {
                File file = attachmentFile(entry.getKey());
                if (!file.exists()) {
                    write(file, entry.getValue());
                }
            }
            byte[] bytes = JSON.writeValueAsBytes(json);
            SavedRevision revision = new SavedRevision(this, JSON.readValue(bytes, LinkedHashMap.class));
            write(documentFile(revision.documentId), bytes);
            if (transactionBackup != null && !transactionBackup.containsKey(revision.documentId)) {
                transactionBackup.put(revision.documentId, revisions.get(revision.documentId));
            }
            revisions.put(revision.documentId, revision);
            return revision;
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    private void restore(String documentId, SavedRevision revision) {
        try {
            if (revision == null) {
                revisions.remove(documentId);
                documentFile(documentId).delete();
            } else {
                revisions.put(documentId, revision);
                write(documentFile(documentId), JSON.writeValueAsBytes(revision.getProperties()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void changed() {
        for (Replication replication : replications) {
            replication.databaseChanged();
        }
    }

    private File documentFile(String documentId) throws IOException {
        return new File(docsDir, URLEncoder.encode(documentId, "UTF-8") + ".json");
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(bytes);
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    private static byte[] readAll(InputStream content) throws CouchbaseLiteException {
        try {
            return content.readAllBytes();
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    private static String digestOf(byte[] bytes) {
        try {
            // Hex digests here; Couchbase Lite writes the SHA-1 after "sha1-" in base64.
            StringBuilder digest = new StringBuilder("sha1-");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                digest.append(String.format("%02x", b));
            }
            return digest.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
