/*
 * Thin singleton facade over FirebaseManager for login, account creation, logout, email
 * verification and password reset, each passed straight through with the caller's
 * InterfaceNetworkCallback. The two channel getters turn the verified user's id into Couchbase
 * Lite channel lists. Every method works through the one FirebaseManager captured when the
 * instance is first built.
 */
package com.galbetra.weddingplanner.auth;

import java.util.ArrayList;
import java.util.List;

public class AuthSource {

    private static AuthSource ourInstance;
    FirebaseManager firebaseManager;

    /**
     * Builds the instance lazily on the first call, wiring in FirebaseManager's own singleton, and
     * returns that same object on every later call.
     */
    public static AuthSource getInstance() {
        if (ourInstance == null) {
            ourInstance  = new AuthSource(FirebaseManager.getInstance());
        }
        return ourInstance;
    }

    private AuthSource(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
    }

    public void logout(InterfaceNetworkCallback callback) {
        firebaseManager.logout(callback);
    }

    public void createAccount(String email, String password, InterfaceNetworkCallback callback) {
        firebaseManager.createAccount(email, password, callback);
    }

    public void login(String email, String password, InterfaceNetworkCallback callback) {
        firebaseManager.login(email, password, callback);
    }

    public boolean isLoggedIn() {
        return firebaseManager.isLoggedIn();
    }

    /**
     * getUserId yields an empty string unless a signed-in user has a verified email, so the list
     * is either empty or holds just the uid; for example, uid abc gives [abc].
     */
    public List<String> getCblChannel() {
        List<String> result = new ArrayList<>();
        String userId = firebaseManager.getUserId();
        if (!userId.isEmpty()) {
            result.add(userId);
        }
        return result;
    }

    /**
     * Same rule as getCblChannel but with a suffix added to the uid: uid abc gives [abc_NOPULL],
     * and no verified user gives an empty list.
     */
    public List<String> getCblChannelNoPull() {
        List<String> result = new ArrayList<>();
        String userId = firebaseManager.getUserId();
        if (!userId.isEmpty()) {
            result.add(String.format("%s_NOPULL", userId));
        }
        return result;
    }

    public String getCurrentUserEmail() {
        return firebaseManager.getCurrentUserEmail();
    }

    public boolean getIsEmailVerified() {
        return firebaseManager.isEmailVerified();
    }

    public void sendEmailVerification(InterfaceNetworkCallback callback) {
        firebaseManager.sendEmailVerification(callback);
    }

    /**
     * Callers wait for this callback before reading getIsEmailVerified so that it reflects the
     * refreshed server state.
     */
    public void reloadIsEmailVerified(InterfaceNetworkCallback callback) {
        firebaseManager.reloadIsEmailVerified(callback);
    }

    public void sendPasswordResetEmail(String email, InterfaceNetworkCallback callback) {
        firebaseManager.sendPasswordResetEmail(email, callback);
    }

}
