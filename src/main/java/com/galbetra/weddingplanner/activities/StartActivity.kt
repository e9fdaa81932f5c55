/*
 * Launch screen that records the display size into AppConstants and then leaves every decision to
 * a StartPresenter, which it calls on resume and on passcode results. The presenter drives
 * navigation back through the public methods here: a fade-in splash with a caller-supplied
 * listener, and starts of the main, initial setup or passcode screens. The passcode screen is
 * opened for a result, which returns through onActivityResult to the presenter.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.StartPresenter

class StartActivity : AppCompatActivity()
{
    var bypassPasscode : Boolean = false
    lateinit var startPresenter : StartPresenter

    companion object {
        /**
         * Request code for the passcode screen; onActivityResult only reacts to results carrying
         * this value.
         */
        val PASSCODE_ACTIVITY_RESULT = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        //Determine screen resolution
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Stored in shared constants before the presenter is created, so the sizes are already set
        // for anything that reads them afterward.
        AppConstants.DISPLAY_WIDTH = displayMetrics.widthPixels
        AppConstants.DISPLAY_HEIGHT = displayMetrics.heightPixels
        startPresenter = StartPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        startPresenter.notifyPresenterOfOnResume()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes other than OK and canceled reach neither presenter method.
        if(requestCode == PASSCODE_ACTIVITY_RESULT)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                startPresenter.notifyPresenterOfSuccessfulPasscode()
            }
            if(resultCode == Activity.RESULT_CANCELED)
            {
                startPresenter.notifyPresenterOfCanceledPasscode()
            }
        }
    }

    //Delegation methods
    fun startMainActivity()
    {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun startActivityWithIntent(intent :Intent)
    {
        startActivity(intent)
    }

    fun startInitialSetupActivity()
    {
        startActivity(Intent(this, InitialSetupActivity::class.java))
    }

    fun startPasscodeActivity()
    {
        val intent = Intent(applicationContext, PasscodeActivity::class.java)
        // The state travels as the enum's ordinal, so reordering PasscodeStates changes what the
        // passcode screen receives.
        intent.putExtra("passcode_state", AppConstants.PasscodeStates.EnterPasscode.ordinal)
        startActivityForResult(intent, PASSCODE_ACTIVITY_RESULT)
    }

    fun displaySplashScreen(listener: Animation.AnimationListener)
    {
        val animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_short)
        // The caller's listener gets the fade-in callbacks, which lets the caller act when the
        // splash animation ends.
        animationFadeIn.setAnimationListener(listener)
        findViewById<RelativeLayout>(R.id.weddingPlannerLayout).startAnimation(animationFadeIn)
        findViewById<RelativeLayout>(R.id.weddingPlannerLayout).visibility = View.VISIBLE
    }
}
