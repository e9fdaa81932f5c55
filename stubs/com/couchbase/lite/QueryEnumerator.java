// Stand-in for Couchbase Lite 1.x's QueryEnumerator: the rows a query returned, in key order.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterable<QueryRow> {
    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public QueryRow next() {
        return rows.get(next++);
    }

    /**
     * A fresh iteration over all rows, apart from hasNext/next.
     */
    @Override
    public Iterator<QueryRow> iterator() {
        return rows.iterator();
    }
}
