/*
 * Sign-up screen for creating a sync account, where a SyncCreatePresenter handles create, age,
 * back and Enter-key events and calls back to show the age picker, error dialogs and a loading
 * overlay, or to move on to email verification. The click listeners are bound before the presenter
 * exists and only read it when they fire. An age picker restored by the fragment manager is
 * rewired to the new presenter before notifyPresenterOnCreate runs.
 */
package com.galbetra.weddingplanner.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.ErrorDialogFragment
import com.galbetra.weddingplanner.presenter.SyncCreatePresenter
import com.galbetra.weddingplanner.utils.AgeRangePickerDialog
import com.galbetra.weddingplanner.utils.BlurBuilder

class SyncCreateActivity : AppCompatActivity() {

    lateinit var syncCreatePresenter: SyncCreatePresenter

    /**
     * The lambda reads syncCreatePresenter only when invoked, so it can be created before onCreate
     * assigns the lateinit presenter.
     */
    internal var syncCreateClickListener: View.OnClickListener = View.OnClickListener { syncCreatePresenter.notifyPresenterOfCreateClicked() }

    //Opens the age picker when the age field gains focus
    val ageOnFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) { syncCreatePresenter.notifyPresenterOfAgeClicked() }
    }

    var syncAgeClickListener: View.OnClickListener = View.OnClickListener { syncCreatePresenter.notifyPresenterOfAgeClicked() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_create)
        setupToolbar()
        initButton()
        syncCreatePresenter = SyncCreatePresenter(this)
        (fragmentManager.findFragmentByTag("age_picker") as AgeRangePickerDialog?)?.mListener = syncCreatePresenter
        syncCreatePresenter.notifyPresenterOnCreate()
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.syncCreateToolbar))
        if (supportActionBar != null) {
            supportActionBar?.setTitle("")
        }
        // The action bar title is blanked and the activity title is shown in the layout's own
        // title view.
        findViewById<TextView>(R.id.syncCreateTitleTextView).setText(title)
    }

    fun notifyViewSetPasswordTypeface(typefacePath: String, style: Int) {
        val font = Typeface.createFromAsset(assets, typefacePath)
        findViewById<TextInputLayout>(R.id.passwordConfirmSignUpEditTextLayout).setTypeface(font)
        findViewById<TextInputLayout>(R.id.signUpPasswordEditTextLayout).setTypeface(font)
    }

    override fun onResume() {
        super.onResume()
        syncCreatePresenter.notifyPresenterOfOnResume()
        // Focus is put on the sign-up text on each resume, away from the age field, whose gaining
        // focus opens the age picker.
        findViewById<TextView>(R.id.signUpTextView).requestFocus()
    }

    fun initButton() {
        findViewById<TextView>(R.id.syncCreateButton).setOnClickListener(syncCreateClickListener)
        findViewById<TextInputEditText>(R.id.signUpAgeEditText).setOnFocusChangeListener(ageOnFocusChangeListener)
        findViewById<ImageView>(R.id.syncCreateToolbarBackButton).setOnClickListener {
            syncCreatePresenter.notifyPresenterBackClick()
        }
    }

    fun showAgeDialog() {
        // Shown under the "age_picker" tag that onCreate looks up to rewire a restored dialog.
        AgeRangePickerDialog.newInstance(syncCreatePresenter).show(fragmentManager, "age_picker")
    }

    fun startVerifyActivity() {
        startActivity(Intent(this, SyncVerifyEmailActivity::class.java))
        // Finishing takes the sign-up screen off the back stack and plays the slide-out from
        // finish.
        finish()
    }

    fun disableLoadingBlur() {
        findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_short))
        findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.GONE
    }

    fun enableLoadingBlur(loadingText: String) {
        // The blur bitmap and text are set before the fade-in starts, so the overlay appears
        // already filled.
        findViewById<ImageView>(R.id.blurredLoadingImageView).setImageBitmap(BlurBuilder.blur(this, 25f))
        findViewById<TextView>(R.id.blurredLoadingTextView).setText(loadingText)
        findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))
        findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.VISIBLE
    }

    fun displayErrorDialog(title: String, message: String?) {
        val dialog = ErrorDialogFragment.newInstance(title, message)
        // Uses the support fragment manager, while the age picker goes through the platform
        // fragmentManager.
        dialog.show(supportFragmentManager, "Error Dialog")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter is reported on key release, and the event is still passed on to the default
            // handling.
            syncCreatePresenter.notifyPresenterOfEnterClick()
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun finish() {
        super.finish()
        // Reverses the slide-in from onCreate on every finish.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }


}
