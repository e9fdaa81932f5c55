// Stand-in for Couchbase Lite 1.x's View: a named map function over the documents of a Database.
package com.couchbase.lite;

public class View {
    private final Database database;
    private Mapper map;

    View(Database database) {
        this.database = database;
    }

    public synchronized Mapper getMap() {
        return map;
    }

    /**
     * No index is stored here: every query runs the map anew, so the version is not needed.
     */
    public synchronized void setMap(Mapper map, String version) {
        this.map = map;
    }

    public Query createQuery() {
        return new Query(database, this);
    }
}
