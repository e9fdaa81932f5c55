/*
 * Shows a rate-us prompt as a full activity that passes taps on its two buttons and on the
 * transparent backdrop to a RateMessagePresenter, and carries out the presenter's requests.
 * onCreate builds the presenter before wiring the listeners that call it, turns off the default
 * window transition and parks the dialog panel 600dp below its place. Closing runs through
 * notifyViewFinish, which slides the panel down, hides it, then finishes with a short fade.
 */
package com.galbetra.weddingplanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.RateMessagePresenter
import com.galbetra.weddingplanner.utils.SLUtils

class RateMessageActivity : AppCompatActivity() {
    /**
     * Set in setupPresenter; any listener or callback fired before that would throw on access.
     */
    private lateinit var presenter: RateMessagePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate_message)
        setupPresenter()
        setupListeners()
        overridePendingTransition(0, 0)
        // Start the dialog shifted below the screen
        findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).translationY =
            SLUtils.convertDpiToPx(600f, this)
    }

    /**
     * The presenter is told only once the system's enter transition has ended.
     */
    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        presenter.notifyPresenterEnterAnimationComplete()
    }

    private fun setupPresenter() {
        presenter = RateMessagePresenter(this)
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.sureButton).setOnClickListener {
            presenter.notifyPresenterSureClicked()
        }
        findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            presenter.notifyPresenterCancelClicked()
        }
        findViewById<ConstraintLayout>(R.id.transparentConstraintLayout).setOnClickListener {
            presenter.notifyPresenterOutsideClicked()
        }
    }

    /**
     * Finishing waits for the slide-down animation's end callback, so the panel is seen leaving
     * before the activity closes.
     */
    fun notifyViewFinish() {
        val animSlideDown = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animSlideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).visibility = View.INVISIBLE
                actualFinish()
            }
            override fun onAnimationStart(p0: Animation?) {}
        })
        findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).startAnimation(animSlideDown)
    }

    /**
     * Calls super.finish directly and then swaps the exit transition for fade_out_short.
     */
    private fun actualFinish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun notifyViewStartIntent(intent: Intent) {
        startActivity(intent)
    }
}
