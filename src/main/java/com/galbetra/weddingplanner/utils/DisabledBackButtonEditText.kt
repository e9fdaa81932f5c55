package com.galbetra.weddingplanner.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * EditText that swallows the Back key while it has focus, so Back neither closes the keyboard nor
 * leaves the screen; the user moves on with the keyboard's Done action.
 */
class DisabledBackButtonEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes Back before the keyboard sees it. Every other key gets the
        // default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyPreIme(keyCode, event)
    }
}
