package com.galbetra.weddingplanner.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * Custom EditText that forwards key events to a listener before the virtual keyboard handles them
 */

class ExtendedEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    private var keyImeChangeListener: KeyImeChange? = null

    interface KeyImeChange {
        fun onKeyIme(keyCode: Int, event: KeyEvent)
    }

    fun setKeyImeChangeListener(listener: KeyImeChange) {
        keyImeChangeListener = listener
    }

    /**
     * Runs before the keyboard handles the key; returning false lets normal handling continue.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        keyImeChangeListener?.onKeyIme(keyCode, event)
        return false
    }
}
