package com.galbetra.weddingplanner.utils

import android.view.animation.Interpolator

class CustomBounceInterpolator(var mAmplitude: Double = 0.3, var mFrequency: Double = 2.0) : Interpolator {

    override fun getInterpolation(time: Float): Float {
        // The 2^(-10t) factor damps the sine swing, so output settles toward 1.
        return (Math.pow(2.0, (-10 * time).toDouble()) * Math.sin((time - mAmplitude / 4) * (2 * Math.PI)) + 1).toFloat()
    }
}
