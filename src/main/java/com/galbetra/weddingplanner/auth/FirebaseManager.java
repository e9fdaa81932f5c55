/*
 * Wraps FirebaseAuth for email-and-password accounts. Each network action starts a Firebase Task
 * and maps its outcome, or an exception thrown while starting it, to onSuccess or onFailed on an
 * InterfaceNetworkCallback. No user state is cached in fields: every call reads
 * FirebaseAuth.getInstance() and its current user afresh. The email-verified flag gates getUserId,
 * which AuthSource uses to build sync channels, and reloadIsEmailVerified is the call that
 * refreshes that flag from the server.
 */
package com.galbetra.weddingplanner.auth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseManager {
    private static final String TAG = "FirebaseManager";
    private static FirebaseManager instance;

    public static FirebaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    /**
     * Registers the auth listeners when the single instance is built; each further public call to
     * setupListeners adds another pair of listeners.
     */
    private FirebaseManager() {
        setupListeners();
    }

    public void setupListeners() {
        getAuthInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
            }
        });
        getAuthInstance().addIdTokenListener(new FirebaseAuth.IdTokenListener() {
            @Override
            public void onIdTokenChanged(FirebaseAuth firebaseAuth) {
            }
        });
    }

    private FirebaseAuth getAuthInstance() {
        return FirebaseAuth.getInstance();
    }

    /**
     * signOut clears the current user synchronously, so the null check right after it decides
     * which callback runs without waiting for anything.
     */
    public void logout(final InterfaceNetworkCallback callback) {
        getAuthInstance().signOut();
        if (getAuthInstance().getCurrentUser() == null) {
            callback.onSuccess();
        }
        else {
            callback.onFailed();
        }
    }

    public void createAccount(String email, String password, final InterfaceNetworkCallback callback) {
        try {
            // The Task completes later and the listener maps its success flag; the catch handles
            // exceptions thrown before a Task is returned.
            getAuthInstance().createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    });
        }
        catch (Exception error) {
            callback.onFailed();
        }
    }

    /**
     * Same pattern as createAccount, using signInWithEmailAndPassword; after a successful sign-in,
     * getCurrentUser is non-null and isLoggedIn turns true.
     */
    public void login(String email, String password, final InterfaceNetworkCallback callback) {
        try {
            getAuthInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    });
        }
        catch (Exception error) {
            callback.onFailed();
        }
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * reload() returns a Task that is not awaited here, so the value returned is the flag already
     * held on the user object; reloadIsEmailVerified is the variant that waits for the refresh.
     * With no signed-in user the result is false.
     */
    public boolean isEmailVerified() {
        if (getCurrentUser() != null) {
            getCurrentUser().reload();
            return getCurrentUser().isEmailVerified();
        }
        return false;
    }

    public void sendEmailVerification(final InterfaceNetworkCallback callback) {
        // Without a signed-in user there is nothing to verify, so the callback fails at once and
        // no request is sent.
        if (getCurrentUser() == null) {
            callback.onFailed();
            return;
        }
        try {
            getCurrentUser().sendEmailVerification()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    });
        }
        catch (Exception error) {
            callback.onFailed();
        }
    }

    /**
     * Needs no signed-in user: the address goes straight to FirebaseAuth, and the result follows
     * the same success and failure mapping as the other requests.
     */
    public void sendPasswordResetEmail(String email, final InterfaceNetworkCallback callback) {
        try {
            getAuthInstance().sendPasswordResetEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    });
        }
        catch (Exception error) {
            callback.onFailed();
        }
    }

    /**
     * Returns an empty string rather than null when there is no user or the email is unverified;
     * AuthSource checks isEmpty on it to leave channel lists empty.
     */
    public String getUserId() {
        return isEmailVerified() ? getCurrentUser().getUid() : "";
    }

    public boolean verifiedUserSynced() {
        return isEmailVerified();
    }

    /**
     * Returns an empty string when signed out, so callers need no null check for that case.
     */
    public String getCurrentUserEmail() {
        return getCurrentUser() != null ? getCurrentUser().getEmail() : "";
    }

    /**
     * Waits for the reload task and calls onSuccess once it completes, whatever its outcome; only
     * a missing user leads to onFailed. After the callback, isEmailVerified reads the refreshed
     * flag.
     */
    public void reloadIsEmailVerified(final InterfaceNetworkCallback callback) {
        if (getCurrentUser() != null) {
            getCurrentUser().reload().addOnCompleteListener(task -> {
                callback.onSuccess();
            });
        }
        else {
            callback.onFailed();
        }
    }

    private FirebaseUser getCurrentUser() {
        return getAuthInstance().getCurrentUser();
    }
}
