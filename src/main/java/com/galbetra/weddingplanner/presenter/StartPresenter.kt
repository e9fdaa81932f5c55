/*
 * Decides which screen follows the start screen and when to open it. On resume, the presenter
 * either goes straight to the post-splash step, when the activity's bypassPasscode flag is set, or
 * waits one second, plays the splash animation and continues when it ends. After the splash, the
 * main-screen route first loads wedding photos on a background executor and then opens that
 * screen. The other routes wait one second before opening the next screen. A successful passcode
 * only sets the bypass flag, so the next resume runs the routing again and skips the passcode
 * screen.
 */
package com.galbetra.weddingplanner.presenter

import android.os.Handler
import android.text.format.DateUtils
import android.view.animation.Animation
import com.galbetra.weddingplanner.activities.StartActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.galbetra.weddingplanner.utils.SLUtils
import java.lang.ref.WeakReference
import java.util.Date

class StartPresenter(val startActivity: StartActivity) {
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(startActivity.applicationContext)

    val dbDataSource: DBDataSource = DBDataSource.getInstance(startActivity.applicationContext)

    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {
        if (startActivity.bypassPasscode) {
            notifyPresenterOfSplashScreenCompleted()
        } else {
            Handler().postDelayed({ processSplashScreen() }, (1 * DateUtils.SECOND_IN_MILLIS))
        }
    }

    /**
     * The passcode screen is chosen unless passcode selection is off or bypass is set. In either
     * of those cases, whether initial setup is done picks main or setup. Example: passcode on with
     * bypass false gives 0, and passcode off with setup done gives 1.
     */
    fun findNextActivity(): Int {
        var nextActivityToStart = PASSCODE_ACTIVITY

        if (!localDataSource.getPasscodeSelection() || startActivity.bypassPasscode) {
            if (localDataSource.getHasPassedInitialSetupWedding()) {
                nextActivityToStart = MAIN_ACTIVITY
            } else {
                nextActivityToStart = INITIAL_SETUP_ACTIVITY
            }
        }

        return nextActivityToStart
    }

    fun loadNextActivity() {
        val nextActivityToStart = findNextActivity()

        // Only the main and setup branches finish the start activity. The passcode branch leaves
        // it open, so the later passcode callbacks can set bypass or finish it.
        when (nextActivityToStart) {
            PASSCODE_ACTIVITY -> startActivity.startPasscodeActivity()

            MAIN_ACTIVITY -> {
                startActivity.startMainActivity()

                startActivity.finish()
            }

            INITIAL_SETUP_ACTIVITY -> {
                startActivity.startInitialSetupActivity()

                startActivity.finish()
            }
        }
    }

    fun notifyPresenterOfSuccessfulPasscode() {
        startActivity.bypassPasscode = true
    }

    fun notifyPresenterOfCanceledPasscode() {
        startActivity.finish()
    }

    fun processSplashScreen() {
        startActivity.displaySplashScreen(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                notifyPresenterOfSplashScreenCompleted()
            }
        })
    }

    private fun notifyPresenterOfSplashScreenCompleted() {
        if (isPreloadNeeded()) {
            preloadData()
        } else {
            startDelayedNextActivityStart()
        }
    }

    private fun loadInitialBackgroundData(initialLoadDate: Date) {
        DefaultExecutorSupplier
            .getInstance()
            .forLightWeightBackgroundTasks()
            .execute(DataLoaderInitialRunnable(WeakReference(this)))
    }

    fun preloadData() {
        loadInitialBackgroundData(Date())
    }

    /**
     * Only the main-screen route preloads, because that route populates the photo list before
     * navigating.
     */
    fun isPreloadNeeded(): Boolean {
        return findNextActivity() == MAIN_ACTIVITY
    }

    fun startDelayedNextActivityStart() {
        Handler().postDelayed({ loadNextActivity() }, (1 * DateUtils.SECOND_IN_MILLIS))
    }

    /**
     * The presenter is held weakly, so if it has been collected before the task runs, nothing is
     * loaded and no screen is opened. loadNextActivity is then called from the executor's thread.
     */
    class DataLoaderInitialRunnable(val startPresenterWeakReference: WeakReference<StartPresenter>): Runnable {
        override fun run() {
            val startPresenter = startPresenterWeakReference.get()

            if (startPresenter != null) {
                SLUtils.queryAndPopulateWeddingPhotoList(
                    startPresenter.dbDataSource,
                    startPresenter.startActivity.resources,
                    false
                )

                startPresenter.loadNextActivity()
            }
        }
    }

    companion object {
        const val PASSCODE_ACTIVITY = 0

        const val MAIN_ACTIVITY = 1

        const val INITIAL_SETUP_ACTIVITY = 2
    }
}
