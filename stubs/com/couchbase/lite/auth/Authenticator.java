// Stand-in for Couchbase Lite 1.x's Authenticator, the credentials a Replication presents.
package com.couchbase.lite.auth;

public interface Authenticator {
}
