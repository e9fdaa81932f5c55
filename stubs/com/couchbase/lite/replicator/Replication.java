// Stand-in for Couchbase Lite 1.x's Replication: pushes to or pulls from the SyncGateway stand-in kept under the same URL.
package com.couchbase.lite.replicator;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.auth.Authenticator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start() returns at once; the transfer and the listener calls run on the main thread, posted to
 * its Looper. A one-shot replication goes ACTIVE, transfers once and ends STOPPED; a continuous one
 * goes ACTIVE then IDLE and stays running, transferring again after each local save (push) or
 * server change (pull). A push sends every revision the named filter passes, newer than the
 * server's, with its attachments; a pull brings the server's revisions in the set channels. Of two
 * revisions the higher generation wins, then the greater id, on both sides.
 */
public class Replication {
    /**
     * This stub has no REPLICATION_OFFLINE status, which Couchbase Lite 1.x also defines.
     */
    public enum ReplicationStatus { REPLICATION_STOPPED, REPLICATION_IDLE, REPLICATION_ACTIVE }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final ReplicationStatus status;

        ChangeEvent(ReplicationStatus status) {
            this.status = status;
        }

        public ReplicationStatus getStatus() {
            return status;
        }
    }

    private final Database database;
    private final String url;
    private final boolean push;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private String filterName;
    private boolean continuous;
    private Authenticator authenticator;
    private List<String> channels;
    private boolean running;
    private boolean scheduled;
    /** Bumped by start and stop, so a transfer posted before them is dropped. */
    private int generation;
    private ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private Throwable lastError;

    public Replication(Database database, URL url, boolean push) {
        this.database = database;
        this.url = String.valueOf(url);
        this.push = push;
    }

    /**
     * The error of the last transfer, or null if it succeeded.
     */
    public synchronized Throwable getLastError() {
        return lastError;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setFilter(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Read when a transfer ends, so a change made while one is pending applies to it.
     */
    public synchronized void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /**
     * The server stand-in does not check credentials.
     */
    public synchronized void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public synchronized void setChannels(List<String> channels) {
        this.channels = channels == null ? null : new ArrayList<>(channels);
    }

    /**
     * Does nothing while the replication is running.
     */
    public void start() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            generation++;
            scheduled = false;
        }
        if (!push) {
            SyncGateway.forUrl(url).addPuller(this);
        }
        schedule();
    }

    /**
     * Does nothing unless the replication is running; otherwise listeners then get STOPPED.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            generation++;
        }
        SyncGateway.forUrl(url).removePuller(this);
        new Handler(Looper.getMainLooper()).post(() -> setStatus(ReplicationStatus.REPLICATION_STOPPED));
    }

    /**
     * Called by the Database after it changed.
     */
    public void databaseChanged() {
        if (push) {
            scheduleIfContinuous();
        }
    }

    void serverChanged() {
        if (!push) {
            scheduleIfContinuous();
        }
    }

    private void scheduleIfContinuous() {
        synchronized (this) {
            if (!running || !continuous) {
                return;
            }
        }
        schedule();
    }

    private void schedule() {
        int current;
        synchronized (this) {
            if (scheduled) {
                return;
            }
            scheduled = true;
            current = generation;
        }
        new Handler(Looper.getMainLooper()).post(() -> transfer(current));
    }

    private void transfer(int expectedGeneration) {
        String filter;
        List<String> pullChannels;
        synchronized (this) {
            if (!running || generation != expectedGeneration) {
                return;
            }
            scheduled = false;
            filter = filterName;
            pullChannels = channels;
        }
        setStatus(ReplicationStatus.REPLICATION_ACTIVE);
        SyncGateway server = SyncGateway.forUrl(url);
        Throwable error = null;
        try {
            server.checkReachable();
            if (push) {
                pushOnce(server, filter == null ? null : database.getFilter(filter));
            } else {
                pullOnce(server, pullChannels);
            }
        } catch (CouchbaseLiteException e) {
            error = e;
        }
        boolean stopped;
        synchronized (this) {
            if (!running || generation != expectedGeneration) {
                return;
            }
            lastError = error;
            stopped = !continuous;
            running = !stopped;
        }
        if (stopped) {
            server.removePuller(this);
        }
        setStatus(stopped ? ReplicationStatus.REPLICATION_STOPPED : ReplicationStatus.REPLICATION_IDLE);
    }

    private void pushOnce(SyncGateway server, ReplicationFilter filter) throws CouchbaseLiteException {
        for (SavedRevision revision : database.getAllRevisions()) {
            // The filter params are always empty in this stub, unlike Couchbase Lite, which passes
            // those set by setFilterParams.
            if (filter != null && !filter.filter(revision, Collections.emptyMap())) {
                continue;
            }
            Map<String, Object> json = revision.getProperties();
            String remote = server.getRevisionId((String) json.get("_id"));
            if (remote != null && !wins((String) json.get("_rev"), remote)) {
                continue;
            }
            Map<String, byte[]> contents = new HashMap<>();
            for (String digest : digestsOf(json)) {
                contents.put(digest, database.getAttachmentContent(digest));
            }
            server.put(json, contents, remote);
        }
    }

    private void pullOnce(SyncGateway server, List<String> pullChannels) throws CouchbaseLiteException {
        for (Map<String, Object> json : server.changes(pullChannels)) {
            String local = database.getRevisionId((String) json.get("_id"));
            if (local != null && !wins((String) json.get("_rev"), local)) {
                continue;
            }
            Map<String, byte[]> contents = new HashMap<>();
            for (String digest : digestsOf(json)) {
                contents.put(digest, server.getContent(digest));
            }
            database.putRemoteRevision(json, contents, local);
        }
    }

    private void setStatus(ReplicationStatus newStatus) {
        synchronized (this) {
            if (status == newStatus) {
                return;
            }
            status = newStatus;
        }
        ChangeEvent event = new ChangeEvent(newStatus);
        for (ChangeListener listener : listeners) {
            listener.changed(event);
        }
    }

    private static List<String> digestsOf(Map<String, Object> json) {
        List<String> digests = new ArrayList<>();
        Object attachments = json.get("_attachments");
        if (attachments instanceof Map) {
            for (Object meta : ((Map<?, ?>) attachments).values()) {
                digests.add((String) ((Map<?, ?>) meta).get("digest"));
            }
        }
        return digests;
    }

    /**
     * Whether revision a beats revision b: higher generation, then greater id.
     */
    private static boolean wins(String a, String b) {
        if (a.equals(b)) {
            return false;
        }
        int generationA = Integer.parseInt(a.substring(0, a.indexOf('-')));
        int generationB = Integer.parseInt(b.substring(0, b.indexOf('-')));
        return generationA != generationB ? generationA > generationB : a.compareTo(b) > 0;
    }
}
