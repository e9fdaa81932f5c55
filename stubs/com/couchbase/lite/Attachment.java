// Stand-in for Couchbase Lite 1.x's Attachment: a revision's file, stored beside the documents.
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Attachment {
    private final File file;

    Attachment(File file) {
        this.file = file;
    }

    /**
     * A new stream over the content; the caller closes it.
     */
    public InputStream getContent() throws CouchbaseLiteException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }
}
