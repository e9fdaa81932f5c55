package com.galbetra.weddingplanner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.couchbase.lite.replicator.SyncGateway
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.google.firebase.auth.FirebaseAuth
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

/**
 * Shared set-up of the Robolectric tests: each test starts as a fresh install (the app's singletons
 * forgotten, no accounts, an empty sync server), and [settle] lets background work and the main
 * looper run until both are idle.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshInstall() {
        forgetAppSingletons()
        // Clears signed-in accounts, which live apart from the app singletons forgotten above.
        FirebaseAuth.getInstance().reset()
        SyncGateway.resetAll()
        // A static flag outlives the test, so it is reset here.
        StartApp.mustBypassPasscodeActivity = false
    }

    /** Forgets the app's process-wide singletons (database, data sources, auth), as a new process would. */
    fun forgetAppSingletons() {
        val singletons = listOf("data_source.db.CouchbaseManager" to "sharedInstance", "data_source.db.DBDataSource" to "ourInstance",
            "auth.AuthSource" to "ourInstance", "data_source.LocalDataSource" to "ourInstance") +
            listOf("ContactRole", "WeddingBudgetItem", "WeddingCategory", "WeddingContact", "WeddingDayOfEntry", "WeddingInfo",
                "WeddingJournal", "WeddingNote", "WeddingPhoto", "WeddingPhotoData", "WeddingTodo").map { "data_source.db.DBDataSource$it" to "ourInstance" }
        for ((name, field) in singletons) {
            // Sets the named static fields to null. A renamed class or field throws here and fails
            // every test at set-up.
            Class.forName("com.galbetra.weddingplanner.$name").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper and waits for the app's executors until nothing is left to do (10 s at most). */
    fun settle() {
        val pools = DefaultExecutorSupplier.getInstance().let { listOf(it.forBackgroundTasks(), it.forLightWeightBackgroundTasks()) }
            .map { it as ThreadPoolExecutor }
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = pools.any { it.activeCount > 0 || it.queue.isNotEmpty() }
            if (busy) Thread.sleep(10)
            // Needs three idle passes in a row, because work on either side can post more. After
            // 10 s it returns without failing.
            quiet = if (busy || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
        }
    }

    /** Runs the main looper's clock forward, e.g. past a splash or an animation. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        settle()
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activityClass, intent ?: Intent(app, activityClass)).setup().get().also { settle() }

    /** The activity started next by [from], created and resumed. */
    fun follow(from: Activity): Activity {
        // nextStartedActivity removes the intent it returns, so each started activity can be
        // followed once.
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** A finger's tap at the middle of [view]'s place in the window: whatever lies on top there takes it. */
    fun tap(activity: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Coordinates are in window space and dispatched from the decor view, so an
            // overlapping view can take the tap.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        settle()
    }

    /** The texts of the visible TextViews (buttons and fields too) of an activity, in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** [view] and every view inside it. */
    fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    fun texts(view: View): List<String> = when {
        // isShown is false if the view or any ancestor is hidden, so hidden subtrees add nothing.
        !view.isShown -> emptyList()
        // TextView is checked before ViewGroup. Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
