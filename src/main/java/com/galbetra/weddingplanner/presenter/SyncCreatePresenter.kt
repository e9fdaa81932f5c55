/*
 * Handles the account creation form. When create is tapped, it reads six text fields by view id,
 * validates them in a fixed order, and only then asks the auth source to create the account. On
 * success, a verification email is requested and the verify screen opens at once; on failure, a
 * generic error dialog appears. The loading overlay is shown before the network call and removed
 * in both outcomes and on each resume. The presenter also serves as the age picker's listener,
 * writing the chosen age into the age field.
 */
package com.galbetra.weddingplanner.presenter

import android.graphics.Typeface
import android.util.Patterns
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.SyncCreateActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.utils.AgeRangePickerDialog

class SyncCreatePresenter(val syncCreateActivity: SyncCreateActivity) : AgeRangePickerDialog.AgeListener {
    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncCreateActivity.applicationContext)

    val authSource: AuthSource = AuthSource.getInstance()

    /**
     * The view receives an asset font path and the normal style to use for the password typeface.
     */
    fun notifyPresenterOnCreate() {
        val fontPath = "fonts/avenir_next_regular.ttf"
        val style = Typeface.NORMAL

        syncCreateActivity.notifyViewSetPasswordTypeface(fontPath, style)
    }

    fun notifyPresenterOfOnResume() {
        syncCreateActivity.disableLoadingBlur()
    }

    fun notifyPresenterOfCreateClicked() {
        val emailEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.emailSignUpEditText)
        val passwordEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.passwordSignUpEditText)
        val passwordEditTextConfirm = syncCreateActivity.findViewById<TextInputEditText>(R.id.passwordConfirmSignUpEditText)
        val nameEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.signUpNameEditText)
        val ageEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.signUpAgeEditText)
        val zipEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.signUpZipEditText)

        // Text is read at the moment of the tap and nothing is trimmed, so a field holding only
        // spaces counts as non-empty.
        val finalEmail = emailEditText.text.toString()
        val finalPassword = passwordEditText.text.toString()
        val finalPasswordConfirm = passwordEditTextConfirm.text.toString()
        val finalName = nameEditText.text.toString()
        val finalAge = ageEditText.text.toString()
        val finalZip = zipEditText.text.toString()

        if (validCreationDataAndDisplayErrorIfNeeded(
                finalName,
                finalAge,
                finalZip,
                finalEmail,
                finalPassword,
                finalPasswordConfirm
            )
        ) {

            val loadingMessageString = syncCreateActivity.getString(R.string.signup_loading)

            syncCreateActivity.enableLoadingBlur(loadingMessageString)

            authSource.createAccount(finalEmail, finalPassword, object : InterfaceNetworkCallback {
                override fun onSuccess() {
                    // The result of this request is not used, and the verify screen opens right
                    // after it is issued.
                    authSource.sendEmailVerification(object : InterfaceNetworkCallback {
                        override fun onSuccess() {}

                        override fun onFailed() {}
                    })

                    syncCreateActivity.startVerifyActivity()

                    syncCreateActivity.disableLoadingBlur()
                }

                override fun onFailed() {
                    syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_message), null)

                    syncCreateActivity.disableLoadingBlur()
                }
            })
        }
    }

    /**
     * The age field loses focus after the dialog is requested. Its value arrives later through
     * onFinishedPickingAge.
     */
    fun notifyPresenterOfAgeClicked() {
        syncCreateActivity.showAgeDialog()

        val ageEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.signUpAgeEditText)

        ageEditText.clearFocus()
    }

    fun notifyPresenterBackClick() {
        syncCreateActivity.finish()
    }

    fun notifyPresenterOfEnterClick() {
        val currentFocus = syncCreateActivity.currentFocus

        val passwordConfirmSignUpEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.passwordConfirmSignUpEditText)
        val passwordConfirmSignUpEditTextLayout = syncCreateActivity.findViewById<TextInputLayout>(R.id.passwordConfirmSignUpEditTextLayout)

        // Enter submits only from the confirm-password field or its layout; from any other field
        // it does nothing here.
        if (currentFocus == passwordConfirmSignUpEditText
            || currentFocus == passwordConfirmSignUpEditTextLayout
        ) {

            notifyPresenterOfCreateClicked()
        }
    }

    /**
     * Checks stop at the first failure, so at most one dialog is shown. The order is name, age,
     * zip, email, password, confirmation. Age and zip are only checked for being non-empty, not
     * parsed.
     */
    private fun validCreationDataAndDisplayErrorIfNeeded(
        name: String,
        age: String,
        zip: String,
        email: String,
        password: String,
        confirmPassword: String
    ): Boolean {
        if (name.isNullOrEmpty()) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_name_message), null)

            return false
        }

        if (age.isNullOrEmpty()) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_age_message), null)

            return false
        }

        if (zip.isNullOrEmpty()) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_zip_message), null)

            return false
        }

        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_email_message), null)

            return false
        }

        // Passwords need at least six characters: abc12 has length 5 and is rejected, while abc123
        // passes.
        if (password.isNullOrEmpty() || password.length < 6) {
            syncCreateActivity.displayErrorDialog(syncCreateActivity.getString(R.string.invalid_password_length_message), null)

            return false
        }

        // This is the only check that shows a title plus a message; the others pass their message
        // with null as the second argument.
        if (confirmPassword.isNullOrEmpty() || password != confirmPassword) {
            syncCreateActivity.displayErrorDialog(
                syncCreateActivity.getString(R.string.oops_title),
                syncCreateActivity.getString(R.string.invalid_password_match_message)
            )

            return false
        }

        return true
    }

    /**
     * The age picker calls this with text that is placed in the age field unchanged.
     */
    override fun onFinishedPickingAge(ageString: String) {
        val ageEditText = syncCreateActivity.findViewById<TextInputEditText>(R.id.signUpAgeEditText)

        ageEditText.setText(ageString)
    }
}
