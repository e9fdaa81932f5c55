// Stand-in for Couchbase Lite 1.x's ReplicationFilter: decides per revision whether a push sends it.
package com.couchbase.lite;

import java.util.Map;

public interface ReplicationFilter {
    boolean filter(SavedRevision revision, Map<String, Object> params);
}
