// Stand-in for Couchbase Lite 1.x's DatabaseOptions, the settings Manager.openDatabase takes.
package com.couchbase.lite;

public class DatabaseOptions {
    private boolean create;

    public void setCreate(boolean create) {
        this.create = create;
    }

    boolean isCreate() {
        return create;
    }

    /**
     * This stand-in has one storage kind (JSON files), so the type is not used.
     */
    public void setStorageType(String storageType) {
    }
}
