/*
 * A lifecycle Observer that receives nullable Boolean updates through its onChanged callback.
 */
package com.galbetra.weddingplanner.activities

import androidx.lifecycle.Observer

internal class WelcomeScreenObserver : Observer<Boolean?> {

    override fun onChanged(value: Boolean?) {

        if (value != null) {
        }
    }
}
