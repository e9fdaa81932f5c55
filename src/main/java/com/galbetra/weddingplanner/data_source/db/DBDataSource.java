/*
 * Wraps a Couchbase Lite database behind a single shared object that turns model objects into
 * document revisions and back, stores images as JPEG attachments and keeps scaled-down copies of
 * those images in MemoryDataSource. Saving sets the model's id and sync channels, converts it to a
 * property map with Jackson, drops null-valued keys and saves a new revision. Image reads check
 * the memory cache first, keyed by document type, document id and attachment name, and fill it
 * from the current revision on a miss. The type-specific create and list calls go to per-type
 * helper singletons that share this instance and its CouchbaseManager. Sync only starts once
 * AuthSource reports a logged-in user with a verified email, and it uses that user's channel list.
 */
package com.galbetra.weddingplanner.data_source.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbetra.weddingplanner.AppConstants;
import com.galbetra.weddingplanner.auth.AuthSource;
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback;
import com.galbetra.weddingplanner.data_source.LocalDataSource;
import com.galbetra.weddingplanner.data_source.MemoryDataSource;
import com.galbetra.weddingplanner.model.BaseModel;
import com.galbetra.weddingplanner.model.ContactRole;
import com.galbetra.weddingplanner.model.WeddingBudgetItem;
import com.galbetra.weddingplanner.model.WeddingCategory;
import com.galbetra.weddingplanner.model.WeddingContact;
import com.galbetra.weddingplanner.model.WeddingDayOfEntry;
import com.galbetra.weddingplanner.model.WeddingInfo;
import com.galbetra.weddingplanner.model.WeddingJournal;
import com.galbetra.weddingplanner.model.WeddingNote;
import com.galbetra.weddingplanner.model.WeddingPhoto;
import com.galbetra.weddingplanner.model.WeddingPhotoData;
import com.galbetra.weddingplanner.model.WeddingTodo;
import com.galbetra.weddingplanner.utils.SLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBDataSource {

    /**
     * Push filter handed to CouchbaseManager in the constructor; as built there it approves every
     * document.
     */
    public FilterListener canDocumentBePushedListener;

    CouchbaseManager couchbaseManager;
    LocalDataSource localDataSource;
    AuthSource authSource;

    /**
     * Set on the first getInstance call; every later call returns this same object.
     */
    private static DBDataSource ourInstance;

    /**
     * Builds the instance on the first call only, so the context matters only then and later
     * contexts are ignored. CouchbaseManager is created with a null second argument before
     * LocalDataSource.
     */
    public static DBDataSource getInstance(Context mContext) {

        if (ourInstance == null) {
            CouchbaseManager couchbaseManager = CouchbaseManager.getInstance(mContext, null); // make sure we setup the couchbasemanager first
            LocalDataSource localDataSource = LocalDataSource.Companion.getInstance(mContext);

            ourInstance = new DBDataSource(couchbaseManager, localDataSource);
        }

        return ourInstance;
    }

    /**
     * Private so that getInstance is the only way to build one. The listener is created before
     * setListener so the manager never gets a null filter, and AuthSource comes from its own
     * shared instance.
     */
    private DBDataSource(CouchbaseManager couchbaseManager, LocalDataSource localDataSource) {

        canDocumentBePushedListener = new FilterListener() {
            @Override
            public boolean canDocumentBePushed(Document document) {
                return true;
            }
        };

        this.couchbaseManager = couchbaseManager;
        this.couchbaseManager.setListener(canDocumentBePushedListener);
        this.authSource = AuthSource.getInstance();

        this.localDataSource = localDataSource;
    }

    public void stopPull() {
        couchbaseManager.stopPull();
    }

    /**
     * Saves each model in list order through the single-model overload. A null list gives an empty
     * list, and a model that fails to save adds "" at its position, so the result always has one
     * entry per input model.
     */
    public List<String> saveModel(List<BaseModel> models) {
        List<String> resultIds = new ArrayList<>();

        if (models != null) {
            for (BaseModel model : models) {
                resultIds.add(this.saveModel(model));
            }
        }
        return resultIds;
    }

    /**
     * Hands the task to CouchbaseManager unchanged and returns its success flag.
     */
    public boolean runAsBatch(TransactionalTask task) {
        return couchbaseManager.runAsBatch(task);
    }

    /**
     * Returns the saved document id, or "" when building the revision failed (null revision) or
     * the save threw. On success the model's id is set again from the saved document, which keeps
     * a freshly created document's id on the model.
     */
    public String saveModel(BaseModel model) {
        String result = "";

        UnsavedRevision newRevision = generateUnsavedRevision(model);
        if (newRevision != null) {
            try {

                SavedRevision saveRevision = newRevision.save();
                model.set_id(saveRevision.getDocument().getId());

                result = saveRevision.getDocument().getId();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null on any exception, which saveModel turns into a "" result. The id is adopted and
     * the channel set before convertValue, so both end up in the property map; the model's values
     * are then laid over whatever the new revision's property map already holds.
     */
    private UnsavedRevision generateUnsavedRevision(BaseModel model) {
        UnsavedRevision newRevision = null;

        ObjectMapper om = couchbaseManager.getObjectMapper();
        Map mapValues = new HashMap();

        try {
            // Looked up before the id check, because a model with a null or empty id takes its id
            // from the document returned here.
            Document doc = couchbaseManager.getDocumentForId(model.get_id());

            if (model.get_id() == null || model.get_id().isEmpty()) {
                model.set_id(doc.getId());
            }

            model.setCblChannel(getCblChannel(model));
            mapValues.putAll(om.convertValue(model, Map.class));

            newRevision = doc.createRevision();
            newRevision.getProperties().putAll(mapValues);

            // Null-valued keys are dropped, so a model field that is null is not written as an
            // explicit null property.
            deleteNullProps(newRevision.getProperties());
            model.checkForNulls(newRevision);

        } catch (Exception e) {
            e.printStackTrace();
            newRevision = null;
        }
        return newRevision;
    }

    /**
     * Collects the keys first and removes them in a second loop, because removing from the key set
     * while iterating over it would throw ConcurrentModificationException. Removing a key from
     * keySet also removes its entry from the map. The list's initial size of half the key count is
     * only a capacity hint.
     */
    private void deleteNullProps(Map<String, Object> it) {

        List<String> markForDelete = new ArrayList<>(it.keySet().size()/2);

        for (String s : it.keySet()) {
            if (it.get(s) == null) {
                markForDelete.add(s);
            }
        }
        for (String s : markForDelete) {
            it.keySet().remove(s);
        }
    }

    /**
     * Deletes each model in list order; a null list does nothing.
     */
    public void deleteModel(List<BaseModel> models) {
        if (models != null) {
            for (BaseModel model : models) {
                this.deleteModel(model);
            }
        }
    }

    /**
     * Deletes the document and then clears its cache entry by id (see clearCacheEntry). If the
     * delete throws, the cache is left untouched.
     */
    public void deleteModel(BaseModel model) {
        try {
            // Only CouchbaseLiteException is caught here; any other exception from the lookup or
            // delete reaches the caller.
            couchbaseManager.getDocumentForId(model.get_id()).delete();

            clearCacheEntry(model.docType(), model.get_id());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when documentWithId finds nothing; otherwise the document's properties are
     * mapped to the requested class.
     */
    public <T> T modelForId(String modelId, Class<T> modelClass) {
        Document doc = couchbaseManager.documentWithId(modelId);
        if (doc != null) {
            return modelForDocument(doc, modelClass);
        }
        else {
            return null;
        }
    }

    /**
     * Jackson maps the whole property map onto modelClass, so the result depends on how the
     * manager's ObjectMapper is configured.
     */
    public <T> T modelForDocument(Document doc, Class<T> modelClass) {
        ObjectMapper om = couchbaseManager.getObjectMapper();
        return om.convertValue(doc.getProperties(), modelClass);
    }

    /**
     * Fills the four base fields of bm from the document and returns the same object. created_at
     * is cast to String, so a non-string value there throws ClassCastException; the date is parsed
     * with the caller's SimpleDateFormat.
     */
    public static BaseModel baseModelMapper(SimpleDateFormat sdf, BaseModel bm, Document doc) {
        bm.set_id(SLUtils.Companion.parseString(doc.getProperties().get("_id")));
        String createdAt = (String) doc.getProperties().get("created_at");
        bm.setCreated_at(SLUtils.Companion.convertFromDateString(sdf, createdAt));
        bm.setType(SLUtils.Companion.parseString(doc.getProperties().get("type")));
        bm.setCblChannel(SLUtils.Companion.parseStringList(doc.getProperties().get("cblChannel")));

        return bm;
    }

    /**
     * Returns null unless the bitmap, a document with a non-empty id and a non-empty attachment
     * name are all present. Otherwise it stores the scaled copy under the document's "type"
     * property, its id and the attachment name, and returns that scaled copy instead of the input
     * bitmap.
     */
    private Bitmap saveAttachmentIntoCache(Document document, String attachmentNameOrPath, Bitmap imageBitmap) {
        Bitmap resultBitmap = null;

        if (imageBitmap != null) {
            if (document != null && !document.getId().isEmpty()) {
                if (attachmentNameOrPath != null && !attachmentNameOrPath.isEmpty()) {
                    /*
                    *   Remember that we will only save a thumbnail of the imageBitmap into the memorycache to
                    *   increase the performance of the cache retrieval.
                    *   Even if we are saving a thumbnail into the cache we can get the fullsize (original size)
                    *   image from the database.
                    * */
                    Bitmap imageThumbnailBitmap = convertBitmapToThumbnailBitmapIfNeeded(imageBitmap);
                    String docType = (String)document.getProperty("type");

                    MemoryDataSource.INSTANCE.setBitmap(docType, document.getId(), attachmentNameOrPath, imageThumbnailBitmap);

                    resultBitmap = imageThumbnailBitmap;
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Stores the image as a full-size JPEG attachment and, if a thumbnail name is given, a second
     * JPEG attachment holding the downscaled copy. Each attachment is saved in its own revision.
     * The memory cache entry is keyed by the full-size name but holds the thumbnail. It is updated
     * only if the full-size attachment was saved.
     */
    public void saveAttachmentIntoDBAndCache(BaseModel baseModel, String fullsizeImageName, String thumbnailImageName, Bitmap imageBitmap) {
        // A null bitmap or a missing model id makes the whole call a no-op, and so does an empty
        // full-size name.
        if (imageBitmap != null && baseModel.get_id() != null && !baseModel.get_id().isEmpty()) {
            if (fullsizeImageName != null && !fullsizeImageName.isEmpty()) {
                ByteArrayInputStream byteArrayInputStream = convertBitmapToFullSizeInputStream(imageBitmap);
                // The full-size save must succeed before any thumbnail work is done; each save
                // reloads the document, so the thumbnail revision is built on top of the one just
                // saved.
                if (byteArrayInputStream != null && saveAttachmentIntoDB(baseModel, fullsizeImageName, byteArrayInputStream)) {
                    Bitmap thumbnailBitmap = convertBitmapToThumbnailBitmapIfNeeded(imageBitmap);
                    // The scaled copy is also encoded as JPEG at quality 100, through the same
                    // helper as the full-size image.
                    ByteArrayInputStream thumbnailArrayInputStream = convertBitmapToFullSizeInputStream(thumbnailBitmap);
                    if (thumbnailArrayInputStream != null) {
                        if (thumbnailImageName != null && !thumbnailImageName.isEmpty()) {
                            saveAttachmentIntoDB(baseModel, thumbnailImageName, thumbnailArrayInputStream);
                        }
                    }
                    // Runs even when no thumbnail name was given or the thumbnail save failed, so
                    // the cache always gets the scaled copy once the full-size attachment is
                    // stored.
                    MemoryDataSource.INSTANCE.setBitmap(baseModel.docType(), baseModel.get_id(), fullsizeImageName, thumbnailBitmap);
                }

            }
        }
    }

    /**
     * Cache-only: nothing is written to the database. Uses the 0.33 scale overload and a fixed doc
     * type and attachment key, which getThumbnailAttachmentFromCacheForWeddingPhotoData reads
     * back, so the two strings must stay in step. Returns null for a null bitmap or an empty id.
     */
    public Bitmap saveAttachmentIntoCacheForWeddingPhotoData(String documentId, Bitmap imageBitmap) {
        Bitmap resultBitmap = null;

        if (imageBitmap != null) {
            if (documentId != null && !documentId.isEmpty()) {
                /*
                 *   Remember that we will only save a thumbnail of the imageBitmap into the memorycache to
                 *   increase the performance of the cache retrieval.
                 *   Even if we are saving a thumbnail into the cache we can get the fullsize (original size)
                 *   image from the database.
                 * */
                Bitmap imageThumbnailBitmap = convertBitmapToThumbnailBitmapIfNeeded(imageBitmap, 0.33f);

                String docType = "DOC_TYPE_WEDDING_PHOTO_DATA";
                MemoryDataSource.INSTANCE.setBitmap(docType, documentId, "photoData", imageThumbnailBitmap);

                resultBitmap = imageThumbnailBitmap;
            }
        }

        return resultBitmap;
    }

    /**
     * Adds or replaces one JPEG attachment in a new revision. Returns false if that failed.
     */
    private boolean saveAttachmentIntoDB(BaseModel baseModel, String attachmentNameOrPath, InputStream byteArrayInputStream) {
        String attachmentType = "image/jpeg";

        try {
            Document doc = couchbaseManager.getDocumentForId(baseModel.get_id());

            UnsavedRevision revision;
            // A document that has never been saved has no current revision, so the revision is
            // created from the document itself instead.
            if (doc.getCurrentRevision() != null) {
                revision = doc.getCurrentRevision().createRevision();
            }
            else {
                revision = doc.createRevision();
            }

            revision.setAttachment(attachmentNameOrPath, attachmentType, byteArrayInputStream);
            revision.save();
            return true;

        } catch (Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Encodes as JPEG at quality 100 into memory and wraps the bytes for reading; returns null for
     * a null bitmap or when compress reports failure.
     */
    private ByteArrayInputStream convertBitmapToFullSizeInputStream(Bitmap imageBitmap) {
        ByteArrayInputStream result = null;

        if (imageBitmap != null) {
            ByteArrayOutputStream imageBitmapOutputStream = new ByteArrayOutputStream();
            boolean success = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageBitmapOutputStream);
            if (success) {
                result = new ByteArrayInputStream(imageBitmapOutputStream.toByteArray());
            }
        }

        return result;
    }

    /**
     * Scales to a quarter of each side only when the image is at least a quarter of the display in
     * both dimensions. Example: display 1080x1920 gives thresholds 270 and 480; a 4000x3000 image
     * passes both and becomes 1000x750, while a 200x300 image fails the width test and is returned
     * as is.
     */
    private Bitmap convertBitmapToThumbnailBitmapIfNeeded(Bitmap imageBitmap) {
        Bitmap result = imageBitmap;

        int divideBy4 = 4;
        // without known display dimensions the bitmap is always scaled down
        if (AppConstants.DISPLAY_WIDTH == 0 || AppConstants.DISPLAY_HEIGHT == 0
                || (imageBitmap.getHeight() >= AppConstants.DISPLAY_HEIGHT/divideBy4 && imageBitmap.getWidth() >= AppConstants.DISPLAY_WIDTH/divideBy4)) {
            result = ThumbnailUtils.extractThumbnail(imageBitmap, imageBitmap.getWidth()/divideBy4, imageBitmap.getHeight()/divideBy4);
        }

        return result;
    }

    /**
     * Same rule as the other overload but with a float factor. Example with 0.33 and a 1080x1920
     * display: thresholds are about 356 wide and 634 high, and a 4000x3000 image becomes (int)1320
     * by (int)990.
     */
    private Bitmap convertBitmapToThumbnailBitmapIfNeeded(Bitmap imageBitmap, float mutliplyValue) {
        Bitmap result = imageBitmap;

        // without known display dimensions the bitmap is always scaled down
        if (AppConstants.DISPLAY_WIDTH == 0 || AppConstants.DISPLAY_HEIGHT == 0
                || (imageBitmap.getHeight() >= AppConstants.DISPLAY_HEIGHT*mutliplyValue && imageBitmap.getWidth() >= AppConstants.DISPLAY_WIDTH*mutliplyValue)) {
            result = ThumbnailUtils.extractThumbnail(imageBitmap, (int)(imageBitmap.getWidth()*mutliplyValue), (int)(imageBitmap.getHeight()*mutliplyValue));
        }

        return result;
    }

    /**
     * Builds one new revision with every attachment removed and clears the matching cache entry
     * for each name by setting it to null. The cache is cleared before the save, and a save
     * failure is swallowed, so after a failed save the attachments stay in the database while
     * their cache entries are gone and get refilled on the next read.
     */
    public void removeAllAttachments(BaseModel baseModel) {
        Document doc = couchbaseManager.getDocumentForId(baseModel.get_id());

        UnsavedRevision revision;
        if (doc.getCurrentRevision() != null) {
            revision = doc.getCurrentRevision().createRevision();
        }
        else {
            revision = doc.createRevision();
        }

        List<String> attachmentNames = revision.getAttachmentNames();
        if (attachmentNames != null && !attachmentNames.isEmpty()) {
            for (String attachmentName : attachmentNames) {
                revision.removeAttachment(attachmentName);

                MemoryDataSource.INSTANCE.setBitmap(baseModel.docType(), baseModel.get_id(), attachmentName, null);
            }
        }

        try {
            revision.save();

        } catch (Exception e) {

        }
    }

    /**
     * Returns the cached bitmap when there is one; on a miss it decodes the named attachment from
     * the current revision, scales it down, caches it and returns the scaled copy. Null comes back
     * for a null document, an empty name, no current revision, a missing attachment, a stream that
     * could not be decoded, or a document with an empty id.
     */
    public Bitmap getThumbnailImageAttachment(Document document, String namedAttachment) {
        Bitmap resultBitmap = null;
        InputStream is = null;

        // verify document and namedAttachment are valid
        if (document != null) {
            if (namedAttachment != null && !namedAttachment.isEmpty()) {

                String docType = (String)document.getProperty("type");
                // The cache is keyed by the document's "type" property, so a document without that
                // property looks up entries under a null type.
                resultBitmap = MemoryDataSource.INSTANCE.getBitmap(docType, document.getId(), namedAttachment);
                if (resultBitmap != null) {
                    return resultBitmap;
                }
                SavedRevision savedRevision = document.getCurrentRevision();
                if (savedRevision == null) {
                    return null;
                }
                Attachment attachment = savedRevision.getAttachment(namedAttachment);

                if (attachment != null) {
                    try {
                        is = attachment.getContent();
                        if (is != null) {
                            resultBitmap = BitmapFactory.decodeStream(is);

                            // The return value replaces the decoded bitmap, so callers get the
                            // scaled copy that was just cached, not the full decode.
                            resultBitmap = saveAttachmentIntoCache(document, namedAttachment, resultBitmap);
                            is.close();
                        }
                    } catch (OutOfMemoryError | Exception ex) {
                    }
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Reads only the entry written by saveAttachmentIntoCacheForWeddingPhotoData; there is no
     * database fallback, so a miss returns null.
     */
    public Bitmap getThumbnailAttachmentFromCacheForWeddingPhotoData(String documentId) {
        String docType = "DOC_TYPE_WEDDING_PHOTO_DATA";
        return MemoryDataSource.INSTANCE.getBitmap(docType, documentId, "photoData");
    }

    /**
     * Skips the memory cache entirely and decodes the stored attachment at full size on every
     * call. Returns null for no current revision, a missing attachment, or a failed or
     * out-of-memory decode.
     */
    public Bitmap getFullSizeImageAttachment(String documentId, String namedAttachment) {
        Bitmap resultBitmap = null;
        InputStream is = null;

        Document document = couchbaseManager.getDocumentForId(documentId);
        if (document != null) {
            SavedRevision savedRevision = document.getCurrentRevision();
            if (savedRevision == null) {
                return null;
            }
            Attachment attachment = savedRevision.getAttachment(namedAttachment);

            if (attachment != null) {
                try {
                    is = attachment.getContent();
                    if (is != null) {
                        resultBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                } catch (OutOfMemoryError | Exception ex) {
                }
            }
        }

        return resultBitmap;
    }
    /**
     * Returns the attachment's open content stream without decoding it; the stream is not closed
     * here, so the caller owns it and must close it. Returns null when the document, current
     * revision or attachment is missing or getContent throws.
     */
    public InputStream getInputStreamFromDocumentId(String documentId, String namedAttachment) {
        InputStream is = null;

        Document document = couchbaseManager.getDocumentForId(documentId);
        if (document != null) {
            SavedRevision savedRevision = document.getCurrentRevision();
            if (savedRevision != null) {
                    Attachment attachment = savedRevision.getAttachment(namedAttachment);
                    if (attachment != null) {
                        try {
                            is = attachment.getContent();
                        } catch (Exception ex) {
                        }
                    }
            }
        }

        return is;
    }

    /**
     * Uses the attachment name defined on BaseModel's companion as the default image attachment.
     */
    public Bitmap getThumbnailImageAttachment(BaseModel baseModel) {
        Document document = couchbaseManager.getDocumentForId(baseModel.get_id());

        return getThumbnailImageAttachment(document, BaseModel.Companion.getATTACHMENT_IMAGE_NAME());
    }

    /**
     * Looks the document up by the model's id and delegates to the Document overload, so the same
     * cache-first rules apply.
     */
    public Bitmap getThumbnailImageAttachment(BaseModel baseModel, String attachmentName) {
        Document document = couchbaseManager.getDocumentForId(baseModel.get_id());

        return getThumbnailImageAttachment(document, attachmentName);
    }

    /**
     * Same as the model overload but for callers that only hold the id.
     */
    public Bitmap getThumbnailImageAttachment(String documentId, String attachmentName) {
        Document document = couchbaseManager.getDocumentForId(documentId);

        return getThumbnailImageAttachment(document, attachmentName);
    }

    /**
     * Channels are taken from the model's type through the String overload below.
     */
    private List<String> getCblChannel(BaseModel model) {
        return getCblChannel(model.getType());
    }

    /**
     * Returns the channel list currently held by AuthSource.
     */
    private List<String> getCblChannel(String doctype) {
        return authSource.getCblChannel();
    }

    /**
     * Rewrites every document with "cblChannel" set to the current channels, saving one new
     * revision per document. A document that fails to save is skipped.
     */
    public void updateChannelIdInAllDBDocuments() {
        Query query = couchbaseManager.createAllDocumentsQuery();
        List<String> cblChannel = new ArrayList<String>();

        try {

            // A failure to run the query is swallowed by the outer catch, so nothing is rewritten
            // and no error reaches the caller.
            QueryEnumerator result = query.run();

            String lastDocType = "";
            Map<String, Object> properties;
            Document doc;
            UnsavedRevision newRevision;
            Map<String, Object> mapValues = new HashMap<String, Object>();


            while (result.hasNext()) {
                QueryRow row = result.next();
                doc = row.getDocument();
                properties = doc.getProperties();

                String doctype = (String) properties.get("type");
                // Channels are looked up again only when the type changes from the previous row,
                // the type is null or the last list was empty. Rows typed A, A, B with non-empty
                // channels call getCblChannel twice, once for A and once for B.
                if (doctype != null && doctype.equals(lastDocType) && !cblChannel.isEmpty()) {
                    // do nothing
                } else {
                    lastDocType = doctype;
                    cblChannel = getCblChannel(doctype);
                }

                // One map is reused for every row, so it is cleared before the next document's
                // properties are copied in.
                mapValues.clear();

                mapValues.putAll(properties);
                mapValues.put("cblChannel", cblChannel);

                newRevision = doc.createRevision();

                newRevision.setProperties(mapValues);
                try {
                    // A single document's save failure is printed and the loop goes on to the next
                    // row.
                    newRevision.save();
                } catch (CouchbaseLiteException ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex ) {

        }
    }

    /**
     * Each type-specific method below fetches that type's helper singleton, passing this instance
     * and the shared CouchbaseManager, and returns the helper's result unchanged.
     */
    public WeddingBudgetItem createNewWeddingBudgetItem() {
        DBDataSourceWeddingBudgetItem dbDataSourceWeddingBudgetItem = DBDataSourceWeddingBudgetItem.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingBudgetItem.createNewWeddingBudgetItem();
    }

    public List<WeddingBudgetItem> getWeddingBudgetList() {
        DBDataSourceWeddingBudgetItem dbDataSourceWeddingBudgetItem = DBDataSourceWeddingBudgetItem.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingBudgetItem.getAllWeddingBudgetItems();
    }

    public WeddingCategory createNewWeddingCategoryItem() {
        DBDataSourceWeddingCategory dbDataSourceWeddingCategory = DBDataSourceWeddingCategory.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingCategory.createNewWeddingCategoryItem();
    }

    public List<WeddingCategory> getWeddingCategoryList() {
        DBDataSourceWeddingCategory dbDataSourceWeddingCategory = DBDataSourceWeddingCategory.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingCategory.getAllWeddingCategoryItems();
    }

    /**
     * Both category maps come from the category helper; one is keyed by name, the other by id, as
     * the helper builds them.
     */
    public Map<String, WeddingCategory> getWeddingCategoryNameHashMap() {
        DBDataSourceWeddingCategory dbDataSourceWeddingCategory = DBDataSourceWeddingCategory.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingCategory.getAllWeddingCategoryItemsNameHashMap();
    }

    public Map<String, WeddingCategory> getWeddingCategoryIdHashMap() {
        DBDataSourceWeddingCategory dbDataSourceWeddingCategory = DBDataSourceWeddingCategory.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingCategory.getAllWeddingCategoryItemsIDHashMap();
    }

    public WeddingCategory getWeddingCategory(String category_id) {
        DBDataSourceWeddingCategory dbDataSourceWeddingCategory = DBDataSourceWeddingCategory.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingCategory.getWeddingCategoryItemFromId(category_id);
    }

    public ContactRole createNewContactRoleItem() {
        DBDataSourceContactRole dbDataSourceContactRole = DBDataSourceContactRole.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceContactRole.createNewContactRoleItem();
    }

    public ContactRole getContactRoleFromId(String id) {
        DBDataSourceContactRole dbDataSourceContactRole = DBDataSourceContactRole.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceContactRole.getContactRoleItemFromId(id);
    }

    public List<ContactRole> getCompleteContactRoleList() {
        DBDataSourceContactRole dbDataSourceContactRole = DBDataSourceContactRole.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceContactRole.getAllContactRoleItems();
    }

    public List<ContactRole> getContactRolesVendors() {
        DBDataSourceContactRole dbDataSourceContactRole = DBDataSourceContactRole.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceContactRole.getAllVendorRoleItems();
    }

    public List<ContactRole> getContactRolesOthers() {
        DBDataSourceContactRole dbDataSourceContactRole = DBDataSourceContactRole.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceContactRole.getAllOtherRoleItems();
    }

    public WeddingContact createNewWeddingContactItem() {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.createNewWeddingContactItem();
    }

    public List<WeddingContact> getWeddingContactList() {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.getAllWeddingContactItems();
    }

    public WeddingContact getWeddingContactItem(String id) {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.getWeddingContactItemFromId(id);
    }

    /**
     * The category filter is applied inside the contact helper; this method only forwards the
     * argument.
     */
    public List<WeddingContact> getWeddingContactListWithContactRoleObjectsByCategory(String category) {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.getWeddingContactRoleByCategory(category);
    }

    public int getWeddingContactCount() {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.getWeddingContactCount();
    }

    public List<WeddingContact> getWeddingContactListWithContactRoleObjects() {
        DBDataSourceWeddingContact dbDataSourceWeddingContact = DBDataSourceWeddingContact.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingContact.getAllWeddingContactItemsWithContactRoleObjects();
    }

    public WeddingDayOfEntry createNewWeddingDayOfEntryItem() {
        DBDataSourceWeddingDayOfEntry dbDataSourceWeddingDayOfEntry = DBDataSourceWeddingDayOfEntry.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingDayOfEntry.createNewWeddingDayOfEntryItem();
    }

    public ArrayList<WeddingDayOfEntry> getWeddingDayOfEntryList() {
        DBDataSourceWeddingDayOfEntry dbDataSourceWeddingDayOfEntry = DBDataSourceWeddingDayOfEntry.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingDayOfEntry.getAllWeddingDayOfEntryItems();
    }

    public WeddingInfo createNewWeddingInfoItem() {
        DBDataSourceWeddingInfo dbDataSourceWeddingInfo = DBDataSourceWeddingInfo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingInfo.createNewWeddingInfoItem();
    }
    public WeddingInfo getWeddingInfo() {
        DBDataSourceWeddingInfo dbDataSourceWeddingInfo = DBDataSourceWeddingInfo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingInfo.getWeddingInfo();
    }

    public WeddingJournal createNewWeddingJournalItem() {
        DBDataSourceWeddingJournal dbDataSourceWeddingJournal = DBDataSourceWeddingJournal.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingJournal.createNewWeddingJournalItem();
    }

    /**
     * Forwards to the journal helper's full item list.
     */
    public List<WeddingJournal> getWeddingJournalListWithThumbnailBitmap() {
        DBDataSourceWeddingJournal dbDataSourceWeddingJournal = DBDataSourceWeddingJournal.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingJournal.getAllWeddingJournalItems();
    }

    public List<WeddingJournal> getAllWeddingJournalListWithValidAttachments() {
        DBDataSourceWeddingJournal dbDataSourceWeddingJournal = DBDataSourceWeddingJournal.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingJournal.getAllWeddingJournalItemsWithValidAttachments();
    }

    public List<WeddingJournal> getAllWeddingJournalItemsWithFullSizeImages() {
        DBDataSourceWeddingJournal dbDataSourceWeddingJournal = DBDataSourceWeddingJournal.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingJournal.getAllWeddingJournalItemsWithFullSizeImages();
    }

    /**
     * Drops every cached bitmap stored under the journal doc type string; stored attachments are
     * untouched, so later reads refill the cache from the database.
     */
    public void clearCacheWeddingJournal() {
        String docType = "DOC_TYPE_WEDDING_JOURNAL";
        MemoryDataSource.INSTANCE.clearBitmap(docType);
    }

    public WeddingNote createNewWeddingNoteItem() {
        DBDataSourceWeddingNote dbDataSourceWeddingNote = DBDataSourceWeddingNote.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingNote.createNewWeddingNoteItem();
    }

    public List<WeddingNote> getWeddingNoteList() {
        DBDataSourceWeddingNote dbDataSourceWeddingNote = DBDataSourceWeddingNote.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingNote.getAllWeddingNoteItems();
    }

    public List<WeddingNote> getWeddingNoteListByCategory(String category) {
        DBDataSourceWeddingNote dbDataSourceWeddingNote = DBDataSourceWeddingNote.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingNote.weddingNoteByCategory(category);
    }

    public WeddingPhoto createNewWeddingPhotoItem() {
        DBDataSourceWeddingPhoto dbDataSourceWeddingPhoto = DBDataSourceWeddingPhoto.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingPhoto.createNewWeddingPhotoItem();
    }

    public List<WeddingPhoto> getWeddingPhotoList() {
        DBDataSourceWeddingPhoto dbDataSourceWeddingPhoto = DBDataSourceWeddingPhoto.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingPhoto.getAllWeddingPhotoItems();
    }

    public WeddingPhotoData createNewWeddingPhotoDataItem() {
        DBDataSourceWeddingPhotoData dbDataSourceWeddingPhotoData = DBDataSourceWeddingPhotoData.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingPhotoData.createNewWeddingPhotoDataItem();
    }

    /**
     * Photo data items are fetched for the given photo by the photo-data helper.
     */
    public List<WeddingPhotoData> getWeddingPhotoData(WeddingPhoto photo) {
        DBDataSourceWeddingPhotoData dbDataSourceWeddingPhotoData = DBDataSourceWeddingPhotoData.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingPhotoData.weddingPhotoDataItems(photo);
    }

    public WeddingPhotoData getWeddingPhotoDataFromId(String id) {
        DBDataSourceWeddingPhotoData dbDataSourceWeddingPhotoData = DBDataSourceWeddingPhotoData.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingPhotoData.getWeddingPhotoDataFromId(id);
    }

    public WeddingTodo createNewWeddingTodoItem() {
        DBDataSourceWeddingTodo dbDataSourceWeddingTodo = DBDataSourceWeddingTodo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingTodo.createNewWeddingTodoItem();
    }

    public List<WeddingTodo> getWeddingTodoList() {
        DBDataSourceWeddingTodo dbDataSourceWeddingTodo = DBDataSourceWeddingTodo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingTodo.getAllWeddingTodoItems();
    }

    /**
     * Forwards the category string as the helper's filter.
     */
    public List<WeddingTodo> getWeddingTodoListWithCategory(String category) {
        DBDataSourceWeddingTodo dbDataSourceWeddingTodo = DBDataSourceWeddingTodo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingTodo.weddingTodoItemsWithFilter(category);
    }

    public WeddingTodo getWeddingTodoWithId(String id) {
        DBDataSourceWeddingTodo dbDataSourceWeddingTodo = DBDataSourceWeddingTodo.Companion.getInstance(this, couchbaseManager);

        return dbDataSourceWeddingTodo.getWeddingTodoItemFromId(id);
    }

    /**
     * Starts the initial sync only for a logged-in user with a verified email, using that user's
     * channels, and returns true. Otherwise the callback, when given, gets onFailed and false is
     * returned.
     */
    public boolean startInitialSync(InterfaceNetworkCallback callback) {
        boolean result = false;

        if (authSource.isLoggedIn() && authSource.getIsEmailVerified()) {
            List<String> channels = authSource.getCblChannel();
            couchbaseManager.startInitialSync(channels, callback);
            result = true;
        }
        else {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return result;
    }

    /**
     * Same login and email checks as startInitialSync, but failure is reported only by the false
     * result.
     */
    public boolean startSync() {
        boolean result = false;

        if (authSource.isLoggedIn() && authSource.getIsEmailVerified()) {
            List<String> channels = authSource.getCblChannel();
            couchbaseManager.startSync(channels);
            result = true;
        }

        return result;
    }

    /**
     * Forwards to CouchbaseManager; unlike the start methods it does not check the login state.
     */
    public void stopSync() {
        couchbaseManager.stopSync();
    }

    /**
     * Removes only the cache entry whose key is docId itself. Cached bitmaps are keyed by docId
     * plus the attachment name, so those entries stay.
     */
    private void clearCacheEntry(String docType, String docId) {
        MemoryDataSource.INSTANCE.clearBitmapEntry(docType, docId);
    }
}
