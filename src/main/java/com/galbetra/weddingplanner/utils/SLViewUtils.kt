/*
 * Keyboard and view animation helpers, reached through the companion object and keeping no state.
 * getFocusAndShowKeyboardForEditText focuses the field, moves the cursor to its end and then calls
 * showKeyboardOnly. Both keyboard helpers look up the InputMethodManager from the given context on
 * each call. The animator builders return Animators that are not yet started, for the caller to
 * start or combine.
 */
package com.galbetra.weddingplanner.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Keyboard and animator helpers for views.
 */
class SLViewUtils {
    companion object {
        fun showKeyboardOnly(editText: EditText, context: Context) {
            inputMethodManager(context).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        fun hideKeyboard(editText: EditText, context: Context) {
            // Flags 0 hides the keyboard however it was shown, but only while the field is
            // attached to a window; without a window token nothing is hidden.
            inputMethodManager(context).hideSoftInputFromWindow(editText.windowToken, 0)
        }

        /** Focuses the field, puts the cursor at the end and shows the keyboard. */
        fun getFocusAndShowKeyboardForEditText(editText: EditText, context: Context) {
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            showKeyboardOnly(editText, context)
        }

        fun generateAlphaAnimator(view: View, durationMillis: Int, toAlpha: Float): Animator =
            ObjectAnimator.ofFloat(view, View.ALPHA, toAlpha).setDuration(durationMillis.toLong())

        /** Animates layoutParams.height from one value to the other. */
        fun generateHeightChangeAnimator(view: View, durationMillis: Int, fromHeight: Int, toHeight: Int): Animator {
            val animator = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(durationMillis.toLong())
            animator.addUpdateListener {
                // Each frame writes the height into layoutParams, and requestLayout is needed
                // because changing the params alone does not lay the view out again.
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            return animator
        }

        private fun inputMethodManager(context: Context) =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
}
