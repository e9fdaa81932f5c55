// Stand-in for Couchbase Lite 1.x's Manager: opens named databases kept in the app's files dir.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();

    public Manager(AndroidContext context, ManagerOptions options) {
        directory = context.getFilesDir();
    }

    /**
     * A database lives in <files dir>/<name>.cblite2; without setCreate(true) a missing one fails.
     */
    public synchronized Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null) {
            // No name check here, unlike Couchbase Lite, which rejects names with uppercase
            // letters.
            File dir = new File(directory, name + ".cblite2");
            if (!dir.exists() && !options.isCreate()) {
                throw new CouchbaseLiteException("database not found: " + name);
            }
            database = new Database(dir);
            databases.put(name, database);
        }
        return database;
    }
}
