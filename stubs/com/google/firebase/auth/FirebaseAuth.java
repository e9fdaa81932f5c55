// Stand-in for Firebase Auth's FirebaseAuth: email/password accounts kept in this process's memory; nothing is dialled.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts stand for the service's and the current user for this device's sign-in; both are
 * static, so they outlive activities. Tasks come back complete; their listeners run on the main
 * thread (under Robolectric: idle the main looper).
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Unlike Firebase, which calls a new listener at once with the current state, this stub calls
     * it only on a later change.
     */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
    }

    public synchronized void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Creates the account and signs it in; fails when the email is taken. An empty email or
     * password throws.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkArguments(email, password);
        synchronized (this) {
            String key = email.toLowerCase(Locale.ROOT);
            if (accounts.containsKey(key)) {
                // Firebase fails with its FirebaseAuth exception subclasses; this stub uses plain
                // Exception, here and below.
                return Tasks.forException(new Exception("The email address is already in use by another account."));
            }
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
            accounts.put(key, user);
            signIn(user);
        }
        return Tasks.forResult(new AuthResult() { });
    }

    /**
     * Fails for an unknown email or a wrong password. An empty email or password throws.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkArguments(email, password);
        synchronized (this) {
            FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
            if (user == null || !user.password.equals(password)) {
                return Tasks.forException(new Exception("The email or password is invalid."));
            }
            signIn(user);
        }
        return Tasks.forResult(new AuthResult() { });
    }

    /**
     * Fails for an unknown email; no mail is sent.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * Test hook standing for the user opening the verification mail: marks the account verified;
     * the app sees it after FirebaseUser.reload(). Returns false for an unknown email.
     */
    public synchronized boolean markEmailVerified(String email) {
        FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return false;
        }
        user.accountVerified = true;
        return true;
    }

    /**
     * Test hook: forgets every account and signs out.
     */
    public synchronized void reset() {
        accounts.clear();
        currentUser = null;
    }

    private void signIn(FirebaseUser user) {
        currentUser = user;
        user.reload();
        notifyListeners();
    }

    /**
     * Listeners run on the calling thread while the lock is held, not posted to the main thread as
     * in Firebase.
     */
    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(authStateListeners)) {
            listener.onAuthStateChanged(this);
        }
        for (IdTokenListener listener : new ArrayList<>(idTokenListeners)) {
            listener.onIdTokenChanged(this);
        }
    }

    private static void checkArguments(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }
}
