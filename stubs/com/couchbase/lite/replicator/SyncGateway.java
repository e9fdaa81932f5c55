// Stand-in for Couchbase Sync Gateway, the server Couchbase Lite replicates with: an in-memory store per URL in this process; nothing is dialled.
package com.couchbase.lite.replicator;

import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Documents are routed to the channels their "cblChannel" property names (a string or a list);
 * a deletion keeps the channels the document had. Static state: it lives as long as the process.
 */
public class SyncGateway {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, SyncGateway> SERVERS = new HashMap<>();

    /** The current revision JSON of each document by id. */
    private final Map<String, Map<String, Object>> revisions = new HashMap<>();
    private final Map<String, List<String>> channels = new HashMap<>();
    /** Attachment contents by digest. */
    private final Map<String, byte[]> contents = new HashMap<>();
    /** Running continuous pulls, told of every change. */
    private final List<Replication> pullers = new ArrayList<>();
    private boolean reachable = true;

    /**
     * The server at this URL (as the app's Replication is given it), created empty on first use.
     */
    public static synchronized SyncGateway forUrl(String url) {
        SyncGateway server = SERVERS.get(url);
        if (server == null) {
            server = new SyncGateway();
            SERVERS.put(url, server);
        }
        return server;
    }

    /**
     * Forgets every server with its documents, e.g. between tests.
     */
    public static synchronized void resetAll() {
        SERVERS.clear();
    }

    /**
     * While false, every transfer with this server fails, as with the network down.
     */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    synchronized void checkReachable() throws CouchbaseLiteException {
        if (!reachable) {
            throw new CouchbaseLiteException("The sync server cannot be reached");
        }
    }

    /**
     * The ids of the documents held, deleted ones included.
     */
    public synchronized Set<String> getDocumentIds() {
        return new HashSet<>(revisions.keySet());
    }

    synchronized String getRevisionId(String documentId) {
        Map<String, Object> revision = revisions.get(documentId);
        return revision == null ? null : (String) revision.get("_rev");
    }

    synchronized byte[] getContent(String digest) {
        return contents.get(digest);
    }

    /**
     * Stores a pushed revision if the document is still at expectedRevisionId.
     */
    void put(Map<String, Object> revision, Map<String, byte[]> newContents, String expectedRevisionId) {
        List<Replication> listeners;
        synchronized (this) {
            String id = (String) revision.get("_id");
            if (!Objects.equals(getRevisionId(id), expectedRevisionId)) {
                return;
            }
            // Only the current revision of a document is kept, with no revision tree as Sync
            // Gateway keeps.
            revisions.put(id, copy(revision));
            if (!Boolean.TRUE.equals(revision.get("_deleted"))) {
                channels.put(id, channelsOf(revision.get("cblChannel")));
            }
            contents.putAll(newContents);
            listeners = new ArrayList<>(pullers);
        }
        for (Replication puller : listeners) {
            puller.serverChanged();
        }
    }

    /**
     * Copies of the revisions in any of the wanted channels; all revisions when none are named.
     */
    synchronized List<Map<String, Object>> changes(List<String> wanted) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : revisions.entrySet()) {
            List<String> documentChannels = channels.getOrDefault(entry.getKey(), Collections.emptyList());
            if (wanted == null || wanted.isEmpty() || !Collections.disjoint(wanted, documentChannels)) {
                result.add(copy(entry.getValue()));
            }
        }
        return result;
    }

    synchronized void addPuller(Replication puller) {
        if (!pullers.contains(puller)) {
            pullers.add(puller);
        }
    }

    synchronized void removePuller(Replication puller) {
        pullers.remove(puller);
    }

    private static List<String> channelsOf(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof String) {
            result.add((String) value);
        } else if (value instanceof List) {
            for (Object channel : (List<?>) value) {
                result.add(String.valueOf(channel));
            }
        }
        return result;
    }

    private static Map<String, Object> copy(Map<String, Object> revision) {
        try {
            return JSON.readValue(JSON.writeValueAsBytes(revision), LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
