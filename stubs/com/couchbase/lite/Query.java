// Stand-in for Couchbase Lite 1.x's Query: runs a view's map over the current documents and returns the rows in key order.
package com.couchbase.lite;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keys collate as Couchbase Lite collates JSON: null < false < true < numbers < strings (Unicode
 * order) < arrays (element by element) < objects. Rows with equal keys are ordered by document id.
 * Start and end keys are inclusive bounds.
 */
public class Query {
    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);

    private final Database database;
    /** Null for the all-documents query, whose rows are keyed by document id. */
    private final View view;
    /**
     * Only start and end keys can be set here, while Couchbase Lite's Query also offers options
     * such as limit, skip and descending.
     */
    private Object startKey;
    private Object endKey;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public Object getStartKey() {
        return startKey;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public Object getEndKey() {
        return endKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    /**
     * A map function that throws fails the whole query.
     */
    public QueryEnumerator run() throws CouchbaseLiteException {
        Mapper map = view == null ? null : view.getMap();
        List<QueryRow> rows = new ArrayList<>();
        // Each run applies the map anew to every current revision; Couchbase Lite instead keeps a
        // stored index that it updates between queries.
        for (SavedRevision revision : database.getCurrentRevisions()) {
            String documentId = revision.documentId;
            if (map == null) {
                rows.add(new QueryRow(database, documentId, documentId));
                continue;
            }
            try {
                // Only the key is kept and the emitted value is dropped, while a Couchbase Lite
                // QueryRow returns that value through getValue.
                map.map(revision.getProperties(), (key, value) -> rows.add(new QueryRow(database, documentId, normalize(key))));
            } catch (RuntimeException e) {
                throw new CouchbaseLiteException(e);
            }
        }
        Object start = normalize(startKey);
        Object end = normalize(endKey);
        rows.removeIf(row -> (start != null && compare(row.key, start) < 0) || (end != null && compare(row.key, end) > 0));
        rows.sort((a, b) -> {
            int result = compare(a.key, b.key);
            return result != 0 ? result : a.documentId.compareTo(b.documentId);
        });
        return new QueryEnumerator(rows);
    }

    /**
     * Arrays and collections become lists, so both collate as JSON arrays.
     */
    private static Object normalize(Object key) {
        if (key instanceof Object[]) {
            key = Arrays.asList((Object[]) key);
        }
        if (key instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) key) {
                list.add(normalize(item));
            }
            return list;
        }
        return key;
    }

    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                return COLLATOR.compare(String.valueOf(a), String.valueOf(b));
            case 5: {
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                    int result = compare(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            case 6: {
                Iterator<? extends Map.Entry<?, ?>> entriesA = ((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> entriesB = ((Map<?, ?>) b).entrySet().iterator();
                while (entriesA.hasNext() && entriesB.hasNext()) {
                    Map.Entry<?, ?> entryA = entriesA.next();
                    Map.Entry<?, ?> entryB = entriesB.next();
                    int result = compare(String.valueOf(entryA.getKey()), String.valueOf(entryB.getKey()));
                    if (result == 0) {
                        result = compare(normalize(entryA.getValue()), normalize(entryB.getValue()));
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return Boolean.compare(entriesA.hasNext(), entriesB.hasNext());
            }
            default:
                return 0;
        }
    }

    private static int rank(Object key) {
        if (key == null) {
            return 0;
        }
        if (key instanceof Boolean) {
            return (Boolean) key ? 2 : 1;
        }
        if (key instanceof Number) {
            return 3;
        }
        if (key instanceof List) {
            return 5;
        }
        if (key instanceof Map) {
            return 6;
        }
        return 4;
    }
}
