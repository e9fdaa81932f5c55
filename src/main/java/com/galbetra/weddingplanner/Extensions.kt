/*
 * Small standalone helpers used across screens: inflating a layout into a ViewGroup, converting dp
 * to pixels, setting the status bar color, springing a view's vertical offset back to zero,
 * reading local calendar fields from a Date, and decoding an image from a Uri. They share no
 * state.
 */
package com.galbetra.weddingplanner

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import java.util.Calendar
import java.util.Date

/**
 * With attachToRoot false (the default), the view is built against this group's layout params but
 * returned unattached, as adapters need.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

/**
 * The result is not rounded: for example, 16 dp at density 2.0 gives 32.0 px.
 */
fun dpToPixels(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density

fun changeStatusBarColor(activity: Activity, @ColorRes color: Int) {
    activity.window.statusBarColor = ContextCompat.getColor(activity, color)
}

/**
 * Springs a dialog card, moved down beforehand (translationY), back up into place.
 */
fun AppCompatActivity.generateAndStartDialogAnimation(view: View) {
    val springForce = SpringForce()
    // A damping ratio below 1 lets the card overshoot slightly before it settles.
    springForce.dampingRatio = 0.77f
    springForce.stiffness = 350.0f
    val springAnimation = SpringAnimation(view, DynamicAnimation.TRANSLATION_Y)
    springAnimation.spring = springForce
    // The spring starts from the view's current translationY.
    springAnimation.animateToFinalPosition(0f)
}

fun Date.getCalendarInstance(): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar
}

fun Calendar.getYear(): Int = get(Calendar.YEAR)

/** 0-based, as Calendar.MONTH. */
fun Calendar.getMonth(): Int = get(Calendar.MONTH)

fun Calendar.getDay(): Int = get(Calendar.DAY_OF_MONTH)

/**
 * HOUR_OF_DAY uses the 24-hour clock, 0 to 23.
 */
fun Calendar.getHour(): Int = get(Calendar.HOUR_OF_DAY)

fun Calendar.getMinutes(): Int = get(Calendar.MINUTE)

/** Decodes the image the Uri points to; null if it cannot be read. */
fun Uri.getBitmap(context: Context): Bitmap? =
    context.contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it) }
