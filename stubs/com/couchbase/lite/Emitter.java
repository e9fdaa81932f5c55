// Stand-in for Couchbase Lite 1.x's Emitter: a map function emits view rows through it.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
