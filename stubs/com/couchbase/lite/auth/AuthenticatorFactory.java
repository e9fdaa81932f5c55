// Stand-in for Couchbase Lite 1.x's AuthenticatorFactory: makes HTTP basic-auth credentials.
package com.couchbase.lite.auth;

public class AuthenticatorFactory {
    public static Authenticator createBasicAuthenticator(String username, String password) {
        return new BasicAuthenticator(username, password);
    }

    /**
     * Keeps the two strings only, and nothing in this stub reads them.
     */
    private static class BasicAuthenticator implements Authenticator {
        final String username;
        final String password;

        BasicAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
