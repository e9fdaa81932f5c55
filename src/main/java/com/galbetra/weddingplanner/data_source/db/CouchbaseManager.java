/*
 * Opens the local Couchbase Lite database and sets up one push and one pull replication against
 * the sync server chosen by AppConstants.USE_PRODUCTION_SERVERS. It also exposes document lookup,
 * views, transactions and a shared Jackson ObjectMapper. The constructor's order matters:
 * initManager opens mDatabase and registers the push filter before initReplication builds both
 * replications from it, and initObjectMapper sets the UTC date formats last. The replications are
 * created once and then switched between one-shot and continuous mode by the start methods. Pushed
 * revisions pass through the FilterListener held in mListener.
 */
package com.galbetra.weddingplanner.data_source.db;

import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbetra.weddingplanner.AppConstants;
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CouchbaseManager {
    /**
     * Built in initObjectMapper to tolerate unknown properties and drop nulls on write; shared
     * through getObjectMapper so every model uses the same date format.
     */
    private ObjectMapper mObjectMapper;
    private static CouchbaseManager sharedInstance;

    public ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    public static final String DEFAULT_SYNCED_EMAIL = "DEFAULT_SYNCED_EMAIL";
    public static final String DEFAULT_CBL_CHANNEL_ID = "DEFAULT_CBL_CHANNEL_ID";

    // Couchbase and Logic Embedded Types
    public static final String DOC_TYPE_WEDDING_INFO = "DOC_TYPE_WEDDING_INFO";
    public static final String DOC_TYPE_WEDDING_NOTE = "DOC_TYPE_WEDDING_NOTE";
    public static final String DOC_TYPE_WEDDING_TODO = "DOC_TYPE_WEDDING_TODO";
    public static final String DOC_TYPE_WEDDING_PHOTO = "DOC_TYPE_WEDDING_PHOTO";
    public static final String DOC_TYPE_WEDDING_PHOTO_DATA = "DOC_TYPE_WEDDING_PHOTO_DATA";
    public static final String DOC_TYPE_WEDDING_JOURNAL = "DOC_TYPE_WEDDING_JOURNAL";
    public static final String DOC_TYPE_WEDDING_CATEGORY = "DOC_TYPE_WEDDING_CATEGORY";
    public static final String DOC_TYPE_WEDDING_CONTACT = "DOC_TYPE_WEDDING_CONTACT";
    public static final String DOC_TYPE_WEDDING_DAY_OF_ENTRY = "DOC_TYPE_WEDDING_DAY_OF_ENTRY";
    public static final String DOC_TYPE_CONTACT_ROLE = "DOC_TYPE_CONTACT_ROLE";
    public static final String DOC_TYPE_WEDDING_BUDGET_ITEM = "DOC_TYPE_WEDDING_BUDGET_ITEM";

    public static final String DATABASE_NAME_SYNC_TEMP = "family-organizer-cb-temp";

    /**
     * This format gets its UTC zone only in initObjectMapper, so it uses the device zone until the
     * constructor finishes; unlike mapperDateFormat it has no trailing Z.
     */
    SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * When null, the push filter lets every revision through.
     */
    private FilterListener mListener;
    private Manager mManager;
    private Database mDatabase;
    /**
     * Both replications are created once in initReplication and reused; the start methods only
     * change their continuous flag, channels and running state.
     */
    private Replication mPush;
    private Replication mPull;
    private Authenticator mAuthenticator;
    private SimpleDateFormat mapperDateFormat;
    private static final String STORAGE_TYPE = "SQLite";
    public static final String DATABASE_NAME = "wedding";
    /**
     * Credentials and URLs are chosen in pairs: the _PROD values when
     * AppConstants.USE_PRODUCTION_SERVERS is set, the others otherwise.
     */
    private static final String SYNC_USERNAME = "";
    private static final String SYNC_USERNAME_PROD = "SYNC_USERNAME_PLACEHOLDER";
    private static final String SYNC_PASSWORD = "";
    private static final String SYNC_PASSWORD_PROD = "SYNC_PASSWORD_PLACEHOLDER";
    private static final String SYNC_URL_HTTP = "http://203.0.113.10:4984/wedding/";
    private static final String SYNC_URL_HTTP_PROD = "https://sync.example/wedding/";

    private Date mLastSavedDate = null;
    private Boolean mSyncPullCompleted = false;
    private Throwable mSyncPullLastError = null;
    private Boolean mSyncPushCompleted = mSyncPullCompleted;
    private Throwable mSyncPushLastError = null;

    /**
     * Only the first call's context and listener are used; later calls ignore their arguments, and
     * setListener is the way to replace the listener afterwards.
     */
    public static CouchbaseManager getInstance(Context context, FilterListener listener) {
        if (sharedInstance == null) {
            sharedInstance = new CouchbaseManager(context, listener);
        }
        return sharedInstance;
    }

    /**
     * initReplication needs mDatabase from initManager and the authenticator from
     * initAuthenticator, so these steps cannot be reordered.
     */
    private CouchbaseManager(Context context, FilterListener listener) {
        initManager(context);
        initListener(listener);
        initAuthenticator();
        initReplication();
        initObjectMapper();
    }

    public void initManager(Context context) {
        try {
            // setCreate(true) makes openDatabase create the database when it does not yet exist,
            // so a first launch starts with an empty local store.
            mManager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
            DatabaseOptions databaseOptions = new DatabaseOptions();
            databaseOptions.setCreate(true);
            databaseOptions.setStorageType(STORAGE_TYPE);

            mDatabase = mManager.openDatabase(DATABASE_NAME, databaseOptions);
            // The filter is registered under the same name that initReplication passes to
            // mPush.setFilter; the two strings must match for pushes to be filtered.
            mDatabase.setFilter("PushFilter", replicationFilter);
        }
        catch (Exception e) {
        }
    }

    /**
     * mListener is read on every revision, so a listener set later through setListener applies to
     * subsequent pushes.
     */
    ReplicationFilter replicationFilter = new ReplicationFilter() {
        @Override
        public boolean filter(SavedRevision savedRevision, Map<String, Object> params) {
            if (mListener != null) {
                return mListener.canDocumentBePushed(savedRevision.getDocument());
            }
            return true;
        }
    };

    void initListener(FilterListener listener) {
        mListener = listener;
    }

    void initAuthenticator() {
        if (AppConstants.USE_PRODUCTION_SERVERS) {
            mAuthenticator = AuthenticatorFactory.createBasicAuthenticator(SYNC_USERNAME_PROD, SYNC_PASSWORD_PROD);
        }
        else {
            mAuthenticator = AuthenticatorFactory.createBasicAuthenticator(SYNC_USERNAME, SYNC_PASSWORD);
        }
    }

    /**
     * Only the push side is filtered; pull channels are not set here but each time a pull is
     * started.
     */
    void initReplication() {

        mPush = mDatabase.createPushReplication(getSyncURL());
        mPush.addChangeListener(replicationPushChangeListener);
        mPush.setFilter("PushFilter");
        mPush.setContinuous(true);
        mPush.setAuthenticator(mAuthenticator);

        mPull = mDatabase.createPullReplication(getSyncURL());
        mPull.addChangeListener(replicationPullChangeListener);
        mPull.setContinuous(true);
        mPull.setAuthenticator(mAuthenticator);
    }

    void initObjectMapper() {
        //Mapper
        mObjectMapper = new ObjectMapper();
        // With unknown properties and invalid subtypes ignored, documents carrying extra fields
        // still deserialize instead of throwing.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Set the timezone on the formatter
        TimeZone tz = TimeZone.getTimeZone("UTC");

        // The Z is a quoted literal rather than a zone pattern, which matches the data only
        // because the zone is fixed to UTC on the next line.
        mapperDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        mapperDateFormat.setTimeZone(tz);

        mObjectMapper.setDateFormat(mapperDateFormat);

        // Set the timezone on the formatter
        queryDateFormat.setTimeZone(tz);
    }

    // replications event handlers

    Replication.ChangeListener replicationPushChangeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent event) {
        }
    };

    Replication.ChangeListener replicationPullChangeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent event) {
        }
    };

    /**
     * If URL construction throws, the exception is swallowed and null is returned.
     */
    private URL getSyncURL() {
        URL url = null;
        try {
            if (AppConstants.USE_PRODUCTION_SERVERS) {
                url = new URL(SYNC_URL_HTTP_PROD);
            }
            else {
                url = new URL(SYNC_URL_HTTP);
            }
        }
        catch (Exception e) {
        }
        return url;
    }

    /**
     * Because canSync and canPush both return true, this always starts a continuous pull on the
     * given channels plus a continuous push, then returns true.
     */
    public boolean startSync(List<String> channelIds) {
        if (canSync()) {
            startContinuousPull(channelIds);
            if (canPush()) startContinuousPush();
            return true;
        }
        return false;
    }

    /**
     * Runs a one-shot pull (and push) first; when the pull reports stopped, the callback fires
     * once and the listener removes itself; continuous sync starts only if the pull had no error.
     */
    public boolean startInitialSync(final List<String> channelIds, final InterfaceNetworkCallback interfaceNetworkCallback) {
        if (canSync()) {
            // The listener is attached before the one-shot pull starts so that its stopped event
            // cannot be missed.
            mPull.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    if (event.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                        // The pull's last error is read after it has stopped; any error counts as
                        // failure.
                        boolean failed = mPull.getLastError() != null;
                        if (interfaceNetworkCallback != null) {
                            if (failed) interfaceNetworkCallback.onFailed();
                            else interfaceNetworkCallback.onSuccess();
                        }
                        // Removing the listener keeps later stops, such as a stopSync on the
                        // continuous pull, from firing the callback again.
                        mPull.removeChangeListener(this);
                        // On failure, continuous sync is not started, and the caller has to call
                        // again to retry.
                        if (failed) return;
                        startContinuousPull(channelIds);
                        if (canPush()) startContinuousPush();
                    }
                }
            });

            // A one-shot pull stops by itself when it has caught up, which produces the stopped
            // event handled above.
            startNonContinuousPull(channelIds);
            if (canPush()) startNonContinuousPush();

            return true;
        }
        else {
            if (interfaceNetworkCallback != null) interfaceNetworkCallback.onFailed();
            return false;
        }
    }

    /**
     * Push is stopped before pull; neither start method is undone by anything else here.
     */
    public void stopSync() {
        stopPush();
        stopPull();
    }

    private void syncComplete() {

    }

    /**
     * Unlike the one-shot variants, this does not stop the replication first.
     */
    public void startContinuousPush() {
        mPush.setContinuous(true);
        mPush.start();
    }

    /**
     * The channel list replaces any earlier one each time the pull is started.
     */
    public void startContinuousPull(List<String> channelIds) {
        mPull.setContinuous(true);
        mPull.setChannels(channelIds);
        mPull.start();
    }

    /**
     * Stopping first makes a replication that is already running restart in one-shot mode instead
     * of keeping its old mode.
     */
    public void startNonContinuousPush() {
        mPush.setContinuous(false);
        mPush.stop();
        mPush.start();
    }

    public void startNonContinuousPull(List<String> channelIds) {
        mPull.setContinuous(false);
        mPull.setChannels(channelIds);
        mPull.stop();
        mPull.start();
    }

    public void stopPush() {
        mPush.stop();
    }

    public void stopPull() {
        mPull.stop();
    }

    /**
     * Couchbase Lite's getDocument returns the document with this id, creating it if it does not
     * exist, so the id is always kept.
     */
    public Document documentWithId(String docId) {
        return mDatabase.getDocument(docId);
    }

    /**
     * When no document has this id, a new document with a generated id is returned, so the
     * result's id can differ from docId.
     */
    public Document getDocumentForId(String docId) {
        Document doc = mDatabase.getExistingDocument(docId);
        if (doc == null) {
            doc = mDatabase.createDocument();
        }
        return doc;
    }

    /**
     * Any non-null markDocDeletedDate value counts as a soft-delete mark; a missing key or a null
     * value gives false.
     */
    public Boolean markDeleted(Map<String, Object> filteredJson) {
        if (filteredJson.get("markDocDeletedDate") != null) {
            return true;
        }
        return false;
    }

    public boolean canPush() {
        return true;
    }

    public boolean canSync() {
        return true;
    }

    /**
     * Emits every document that has a type field, not only marked ones, with the whole document as
     * both key and value; markDeleted can sort the rows. The map is set only when the view has
     * none yet, and its version string tells Couchbase Lite when to rebuild the index.
     */
    public Query allMarkDeletedQuery() {
        String key = "allMarkDeletedQuery";
        View view = mDatabase.getView(key);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if (type != null) {
                        emitter.emit(document, document);
                    }
                }
            }, "1");
        }

        return view.createQuery();
    }

    /**
     * Returns null when the query fails; the stack trace is printed and not rethrown.
     */
    public QueryEnumerator markDeletedDocuments() {
        try {
            Query query = allMarkDeletedQuery();
            return query.run();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Emits the documents that have no type.
     */
    public Query allEmptyDocTypeQuery() {
        String key = "allEmptyDocTypeQuery";
        View view = mDatabase.getView(key);
        // Same one-time setup as allMarkDeletedQuery but with its own view name and version, so
        // the two indexes are kept apart.
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if (type == null) {
                        emitter.emit(document, document);
                    }
                }
            }, "2");
        }

        return view.createQuery();
    }

    /**
     * Returns null when the query fails, like markDeletedDocuments.
     */
    public QueryEnumerator allEmptyDoc() {
        try {
            Query query = allEmptyDocTypeQuery();
            return query.run();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each call yields a new document with a generated id; nothing is stored until properties are
     * saved on it.
     */
    public Document createDocument() {
        return mDatabase.createDocument();
    }

    public View getView(String viewKey) {
        return mDatabase.getView(viewKey);
    }

    public Query createAllDocumentsQuery() {
        return mDatabase.createAllDocumentsQuery();
    }

    public void setListener(FilterListener listener) {
        mListener = listener;
    }

    /**
     * Couchbase Lite commits when the task returns true and rolls back when it returns false, and
     * the method returns that outcome.
     */
    public boolean runAsBatch(TransactionalTask transactionalTask) {
        return mDatabase.runInTransaction(transactionalTask);
    }

}
