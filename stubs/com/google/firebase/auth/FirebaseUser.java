// Stand-in for Firebase Auth's FirebaseUser: the signed-in account of the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    final String uid;
    final String email;
    final String password;
    /** The account's state, as the service knows it. */
    volatile boolean accountVerified;
    /** The state this user object last loaded; reload() refreshes it. */
    private volatile boolean emailVerified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * Loads the account's verified state at once; the task is already complete.
     */
    public Task<Void> reload() {
        emailVerified = accountVerified;
        return Tasks.forResult(null);
    }

    /**
     * No mail leaves this machine: a test marks the address verified with
     * FirebaseAuth.getInstance().markEmailVerified(email), standing for the user opening the mail.
     */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
