/*
 * Robolectric tests that drive the sync screens (sign-up, e-mail verification, login, forgot
 * password and backup) through their views, then check the auth state, the stored preferences,
 * each note's channel and which note ids reached the sync server. The private helpers build an
 * account in a chosen state, type into fields, tap views and read the last dialog. Each tap is
 * followed by settle() so that dialogs, started activities and replication are complete before the
 * asserts run. The db, prefs, auth and server properties are getters, so every access fetches the
 * current instance, including after installOnAnotherDevice.
 */
package com.galbetra.weddingplanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.couchbase.lite.replicator.SyncGateway
import com.galbetra.weddingplanner.activities.SyncBackupActivity
import com.galbetra.weddingplanner.activities.SyncCreateActivity
import com.galbetra.weddingplanner.activities.SyncForgotPasswordActivity
import com.galbetra.weddingplanner.activities.SyncLoginActivity
import com.galbetra.weddingplanner.activities.SyncVerifyEmailActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SyncTest : AppTest() {
    /**
     * The fixed credentials of the one account the tests use; "secret12" has 8 characters, so it
     * passes the 6-character minimum that the sign-up test checks.
     */
    private val email = "anna@example.com"
    private val password = "secret12"
    /**
     * This is a getter, not a stored value, so every access calls getInstance again and reaches
     * the instance that exists after installOnAnotherDevice.
     */
    private val db get() = DBDataSource.getInstance(app)
    private val prefs get() = LocalDataSource.getInstance(app)
    private val auth get() = AuthSource.getInstance()
    /** The sync server stand-in at the address CouchbaseManager replicates with. */
    private val server get() = SyncGateway.forUrl("https://sync.example/wedding/")
    /**
     * A callback that does nothing, because account() waits with settle() instead of on the
     * callback.
     */
    private val ignore = object : InterfaceNetworkCallback {
        override fun onSuccess() {}
        override fun onFailed() {}
    }

    /** An account made through the app's AuthSource, verified (the mail opened) or not, left signed in or out. */
    private fun account(verified: Boolean, signedIn: Boolean) {
        // The shown tests rely on createAccount leaving the user signed in, because signedIn =
        // false only adds a logout.
        auth.createAccount(email, password, ignore)
        if (verified) FirebaseAuth.getInstance().markEmailVerified(email)
        if (!signedIn) auth.logout(ignore)
        // Lets the queued auth work finish, so the account is in its final state when the test
        // goes on.
        settle()
    }

    /**
     * Returns the saved note, so a test can later look for its _id among the server's documents.
     */
    private fun saveNote(text: String) = db.createNewWeddingNoteItem().apply { noteText = text }.also { db.saveModel(it) }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    /**
     * Settles after the tap, so a dialog it opens or an activity it starts can be seen by the next
     * assert.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        settle()
    }

    /** Title and message of the dialog shown last. */
    private fun dialogTexts(): String {
        // The cast fails unless the last dialog is an AlertDialog, and the isShowing check stops a
        // dialog that was already dismissed from passing.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Blank or null parts are dropped and the rest joined by a space: title "Sent" with
        // message "A confirmation email was sent. Please check your inbox." gives "Sent A
        // confirmation…", while a dialog with only a message, such as "Please enter your name.",
        // gives the message alone.
        return listOfNotNull(shadowOf(dialog).title, shadowOf(dialog).message).filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * Types the shared credentials and taps login, then returns the screen so the caller can check
     * whether it finished and with what result.
     */
    private fun logIn(): SyncLoginActivity {
        val login = launch(SyncLoginActivity::class.java)
        login.type(R.id.emailLoginEditText, email)
        login.type(R.id.passwordLoginEditText, password)
        login.click(R.id.syncLoginButton)
        return login
    }

    /**
     * The !! fails the test unless a user is signed in.
     */
    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    @Test
    fun createAccountChecksTheFieldsThenOpensVerify() {
        val create = launch(SyncCreateActivity::class.java)
        // With every field empty, the name is checked first.
        create.click(R.id.syncCreateButton)
        assertEquals("Please enter your name.", dialogTexts())

        create.type(R.id.signUpNameEditText, "Anna")
        // Focusing the age field opens the age-range picker; its positive button takes the
        // preselected "18 and under".
        create.findViewById<View>(R.id.signUpAgeEditText)!!.requestFocus()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("18 and under", create.findViewById<EditText>(R.id.signUpAgeEditText)!!.text.toString())
        create.type(R.id.signUpZipEditText, "10001")
        create.type(R.id.emailSignUpEditText, email)
        create.type(R.id.passwordSignUpEditText, password)
        create.type(R.id.passwordConfirmSignUpEditText, password)
        create.click(R.id.syncCreateButton)

        // Sign-up moves to verification and closes itself, leaving the new user signed in but not
        // verified.
        assertEquals(SyncVerifyEmailActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
        assertTrue(create.isFinishing)
        assertEquals(email, auth.currentUserEmail)
        assertFalse(auth.isEmailVerified)
    }

    @Test
    fun theAgePickerStillFillsTheAgeAfterTheScreenIsRecreated() {
        // setup() runs create, start and resume; recreate() then replaces the activity, so
        // controller.get() returns the new one.
        val controller = Robolectric.buildActivity(SyncCreateActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.signUpAgeEditText)!!.requestFocus()
        settle()
        controller.recreate()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Checks that the picker's choice lands in the field of the recreated screen, not in the
        // field of the one that was destroyed.
        assertEquals("18 and under", controller.get().findViewById<EditText>(R.id.signUpAgeEditText)!!.text.toString())
    }

    /**
     * zip pairs the six field ids with the values in order, and every call here passes six values,
     * so each field is overwritten. The age is typed directly rather than picked.
     */
    private fun fillSignUp(create: SyncCreateActivity, values: List<String>) =
        listOf(R.id.signUpNameEditText, R.id.signUpAgeEditText, R.id.signUpZipEditText, R.id.emailSignUpEditText,
            R.id.passwordSignUpEditText, R.id.passwordConfirmSignUpEditText).zip(values).forEach { (id, value) -> create.type(id, value) }

    @Test
    fun theKeyboardsDoneKeySubmitsTheSignUpOnlyFromTheConfirmField() {
        // Typing on the screen keyboard: the window is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val create = launch(SyncCreateActivity::class.java)
        // A complete and valid form, so the only open question is which key submits it.
        fillSignUp(create, listOf("Anna", "19 - 24", "10001", email, password, password))
        // The keyboard's action key: "next" on the zip field, "done" on the last one.
        fun keyboardAction(id: Int, action: Int) {
            val field = create.findViewById<EditText>(id)!!
            field.requestFocus()
            shadowOf(create).setCurrentFocus(field) // Robolectric's Activity.getCurrentFocus reads only this
            field.onEditorAction(action)
            settle()
        }
        // "Next" on the zip field must not submit: nobody gets signed in.
        keyboardAction(R.id.signUpZipEditText, EditorInfo.IME_ACTION_NEXT)
        assertFalse(auth.isLoggedIn)
        // "Done" on the confirmation field submits, creating the account and opening verification.
        keyboardAction(R.id.passwordConfirmSignUpEditText, EditorInfo.IME_ACTION_DONE)
        assertEquals(email, auth.currentUserEmail)
        assertEquals(SyncVerifyEmailActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
    }

    @Test
    fun signUpReportsOnlyTheFirstBadFieldAndATakenEmail() {
        // The shared email already has an account, signed out, so the last case fails as a taken
        // address.
        account(verified = false, signedIn = false)
        val create = launch(SyncCreateActivity::class.java)
        // Each form is paired with the one message expected for it. The second form has a bad zip,
        // email, password and confirmation, yet only the zip error appears, so the first bad field
        // in screen order decides the message.
        val cases = listOf(
            listOf("Anna", "", "10001", "new@example.com", password, password) to "Please choose your age range.",
            listOf("Anna", "19 - 24", "", "bad", "123", "") to "Please enter a valid zip code.",
            listOf("Anna", "19 - 24", "10001", "new@example", password, password) to "Please enter a valid email.",
            listOf("Anna", "19 - 24", "10001", "new@example.com", "abc12", "abc12") to "The password must have at least 6 characters.",
            listOf("Anna", "19 - 24", "10001", "new@example.com", password, "secret13") to "Oops The passwords do not match.",
            listOf("Anna", "19 - 24", "10001", email, password, password) to "The email or password is not valid.")
        // The form stays on screen across cases. Each fill rewrites all six fields, so no value
        // carries over from the case before.
        for ((values, error) in cases) {
            fillSignUp(create, values)
            create.click(R.id.syncCreateButton)
            assertEquals(error, dialogTexts())
            // Dismissing keeps one dialog open at a time before the next tap.
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertFalse(create.isFinishing)
        assertFalse(auth.isLoggedIn)
    }

    @Test
    fun verifyShowsTheAddressAndOnceVerifiedStartsSyncAndCloses() {
        // Saved before any account exists, so the note starts as local-only data.
        val note = saveNote("Cake tasting")
        account(verified = false, signedIn = true)
        val verify = launch(SyncVerifyEmailActivity::class.java)
        assertEquals(email, verify.findViewById<TextView>(R.id.emailAddressTextView)!!.text.toString())

        verify.click(R.id.syncVerifyButton)
        // Tapping while the email is still unverified shows an error and keeps the screen open.
        assertEquals("Not verified Your email is not verified yet.", dialogTexts())
        assertFalse(verify.isFinishing)

        // markEmailVerified stands for the user opening the confirmation mail; the same tap now
        // succeeds.
        FirebaseAuth.getInstance().markEmailVerified(email)
        verify.click(R.id.syncVerifyButton)
        assertTrue(verify.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        assertEquals(email, prefs.getMainEmail())
        assertTrue(prefs.getWasPreviouslyVerified() && prefs.getHasPassedInitialSetupWedding())
        // single() also fails if the move to the user's channel left a second copy of the note.
        assertEquals(listOf(uid()), db.weddingNoteList.single().cblChannel)
        assertTrue(note._id in server.documentIds)
    }

    @Test
    fun verifySendsTheMailAgainAndSignUpAgainSignsOut() {
        account(verified = false, signedIn = true)
        val verify = launch(SyncVerifyEmailActivity::class.java)
        verify.click(R.id.syncSendAgainButton)
        assertEquals("Sent A confirmation email was sent. Please check your inbox.", dialogTexts())
        assertFalse(verify.isFinishing)

        // The "sign up again" link signs the user out and closes the screen.
        verify.click(R.id.signUpAgainTextView)
        assertFalse(auth.isLoggedIn)
        assertTrue(verify.isFinishing)
    }

    @Test
    fun loginWithAWrongPasswordShowsTheInvalidDialog() {
        account(verified = true, signedIn = false)
        val login = launch(SyncLoginActivity::class.java)
        login.type(R.id.emailLoginEditText, email)
        login.type(R.id.passwordLoginEditText, "wrong1")
        login.click(R.id.syncLoginButton)
        assertEquals("Invalid The email or password is not valid.", dialogTexts())
        assertFalse(login.isFinishing)
        assertFalse(auth.isLoggedIn)
        // After a failed login the loading overlay must be hidden again.
        assertFalse(login.findViewById<View>(R.id.blurredLoading)!!.isShown)
    }

    @Test
    fun loginOfAVerifiedAccountMovesTheDataToItsChannelSyncsAndCloses() {
        val note = saveNote("Venue visit")
        // The note is saved before login, so login has to move existing local data into the user's
        // channel.
        account(verified = true, signedIn = false)
        val login = logIn()

        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(email, prefs.getMainEmail())
        assertTrue(prefs.getWasPreviouslyVerified() && prefs.getHasPassedInitialSetupWedding())
        assertEquals(listOf(uid()), db.weddingNoteList.single().cblChannel)
        assertTrue(note._id in server.documentIds)
        // After the first sync it keeps running: a later save reaches the server too.
        val later = saveNote("Florist")
        // Lets the running replication push the new note.
        settle()
        assertTrue(later._id in server.documentIds)
    }

    @Test
    fun loginWhileTheSyncServerCannotBeReachedStaysOpenAndCanBeTriedAgain() {
        val note = saveNote("Venue visit")
        account(verified = true, signedIn = false)
        // With the server unreachable, login must stay on screen and hide the overlay so the user
        // can retry.
        server.setReachable(false)
        val login = logIn()
        assertFalse(login.isFinishing)
        assertEquals(View.GONE, login.findViewById<View>(R.id.blurredLoading)!!.visibility)

        server.setReachable(true)
        // The retry uses the same screen and fields that were typed before.
        login.click(R.id.syncLoginButton)
        assertTrue(login.isFinishing)
        assertTrue(note._id in server.documentIds)
    }

    @Test
    fun loginOfAnUnverifiedAccountGoesToVerifyAndClosesWithItsResult() {
        account(verified = false, signedIn = false)
        val login = logIn()
        // Verification is started for a result, and login waits for it instead of finishing.
        val verify = shadowOf(login).nextStartedActivityForResult
        assertEquals(SyncVerifyEmailActivity::class.java.name, verify.intent.component!!.className)
        assertFalse(login.isFinishing)
        assertFalse(prefs.getWasPreviouslyVerified())

        // When verification reports RESULT_OK, login passes the same result on and finishes.
        shadowOf(login).receiveResult(verify.intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun forgotPasswordMailsTheTypedAddressOrShowsTheError() {
        account(verified = true, signedIn = false)
        val login = launch(SyncLoginActivity::class.java)
        login.click(R.id.forgotPasswordTextView)
        // The cast fails unless the link opened the forgot-password screen.
        val forgot = follow(login) as SyncForgotPasswordActivity
        forgot.type(R.id.emailForgotEditText, email)
        forgot.click(R.id.syncForgotButton)
        assertEquals("Sent An email to reset your password was sent.", dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()

        // An address with no account gets the generic error, and the screen stays open.
        forgot.type(R.id.emailForgotEditText, "nobody@example.com")
        forgot.click(R.id.syncForgotButton)
        assertEquals("Oops Something went wrong. Please try again.", dialogTexts())
        assertFalse(forgot.isFinishing)
    }

    /** The backup screen of a verified user, logged in on the login screen, whose wedding was set up by "Anna". */
    private fun backupScreen(): SyncBackupActivity {
        // The bride's full name, "Anna", is what the invite subject is built from.
        val anna = db.createNewWeddingContactItem().apply { fullName = "Anna" }
        // saveModel returns the contact it saved, and that contact becomes the wedding info's
        // bride.
        db.saveModel(db.createNewWeddingInfoItem().apply { bride = db.saveModel(anna) })
        account(verified = true, signedIn = false)
        // The login's own screen is not needed; logging in only sets up the verified, syncing
        // state that the backup screen shows.
        logIn()
        return launch(SyncBackupActivity::class.java)
    }

    @Test
    fun backupShowsTheEmailInvitesByMailAndChangesThePassword() {
        val backup = backupScreen()
        assertEquals(email, backup.findViewById<TextView>(R.id.emailTextView)!!.text.toString())

        backup.click(R.id.inviteToSyncImageView)
        val chooser = shadowOf(backup).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:"), listOf(mail.action, mail.dataString))
        assertEquals("Anna invites you to plan our wedding together", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        assertTrue(body, body.contains("https://play.google.com/store/apps/details?id=${app.packageName}") && body.contains(email))

        // The backup menu item opens a sheet whose first row changes the password through a reset
        // mail.
        shadowOf(backup).clickMenuItem(R.id.menu_sync_backup)
        settle()
        tapSheetRow(0)
        assertEquals("Sent An email to reset your password was sent.", dialogTexts())
    }

    @Test
    fun stopSyncingLogsOutStopsSyncAndReturnsToLogin() {
        val backup = backupScreen()
        shadowOf(backup).clickMenuItem(R.id.menu_sync_backup)
        settle()
        // The second row of the same sheet stops syncing, after a confirmation dialog.
        tapSheetRow(1)
        assertEquals("Stop syncing on this device?", dialogTexts())
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)

        assertFalse(auth.isLoggedIn)
        assertTrue(backup.isFinishing)
        val next = shadowOf(backup).nextStartedActivity
        assertEquals(SyncLoginActivity::class.java.name, next.component!!.className)
        // With sync stopped and the user logged out, a new note stays local.
        val note = saveNote("Offline")
        settle()
        assertFalse(note._id in server.documentIds)
        // The login screen offers only the account that was synced.
        val login = launch(SyncLoginActivity::class.java, next)
        val field = login.findViewById<EditText>(R.id.emailLoginEditText)!!
        // The email field shows the synced address and cannot be edited.
        assertEquals(listOf(email, false), listOf(field.text.toString(), field.isEnabled))
    }

    /** A new install on another device: the app's state and database are gone, the accounts and the server stay. */
    private fun installOnAnotherDevice() {
        // Sync is stopped before the singletons are forgotten and the database directory is
        // deleted.
        db.stopSync()
        forgetAppSingletons()
        // commit() writes synchronously, so the cleared preferences are in place before the next
        // step.
        prefs.sharedPreferences.edit().clear().commit()
        assertTrue(File(app.filesDir, "wedding.cblite2").deleteRecursively())
        // Signs out only this install; the account stays with the auth service, and the server
        // keeps its data.
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun dataPushedByOneInstallComesBackToAFreshInstallOfTheSameAccount() {
        account(verified = true, signedIn = false)
        // One note is saved before login and moved into the channel, the other after login and
        // pushed by the running sync; settle lets that push finish.
        saveNote("Venue visit")
        logIn()
        saveNote("Florist")
        settle()

        installOnAnotherDevice()
        // An empty note list shows that the local data is really gone.
        assertTrue(db.weddingNoteList.isEmpty())
        logIn()
        // Sorted because the order in which pulled notes arrive is not fixed.
        assertEquals(listOf("Florist", "Venue visit"), db.weddingNoteList.map { it.noteText }.sorted())
    }

    @Test
    fun aVerifiedUsersSyncStartsWhenTheAppComesToTheForeground() {
        account(verified = true, signedIn = true)
        // create() alone leaves the activity neither started nor resumed, so the app is not yet in
        // the foreground and nothing is pushed.
        val screen = Robolectric.buildActivity(SyncForgotPasswordActivity::class.java).create()
        val note = saveNote("Venue visit")
        settle()
        assertFalse(note._id in server.documentIds)

        // Starting and resuming the screen brings the app to the foreground, which starts sync for
        // the verified, signed-in user.
        screen.start().resume()
        settle()
        assertTrue(note._id in server.documentIds)
    }
}
