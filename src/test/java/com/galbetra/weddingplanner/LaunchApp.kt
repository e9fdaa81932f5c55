package com.galbetra.weddingplanner

import android.app.Activity
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command. It starts the app from the manifest's launcher activity, lets its
 * looper run past the splash, follows the screens it opens and prints the one it reaches.
 */
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        var screen: Activity = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        advance(3_000)
        // A screen may start the next one only after a delay, so each one is followed and given
        // three more seconds until a screen starts nothing. That screen is the one printed.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = follow(screen)
            advance(3_000)
        }
        println("Screen: " + screen.javaClass.simpleName)
        texts(screen).forEach { println("  " + it) }
    }
}
