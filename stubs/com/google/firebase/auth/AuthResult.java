// Stand-in for Firebase Auth's AuthResult, the result type of a sign-in or account creation.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult declares getUser(); this stub declares nothing.
 */
public interface AuthResult {
}
