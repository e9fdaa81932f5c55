package com.galbetra.weddingplanner.utils

import android.view.animation.Interpolator

class CustomBounceInterpolator(var mAmplitude: Double = 0.3, var mFrequency: Double = 2.0) : Interpolator {

    override fun getInterpolation(time: Float): Float {
        // The 2^(-10t) factor damps the sine swing, so output settles toward 1. The sine makes
        // mFrequency swings per unit of time and starts a quarter period back, so output starts at 0.
        return (Math.pow(2.0, (-10 * time).toDouble()) * Math.sin((time - 1 / (4 * mFrequency)) * (2 * Math.PI * mFrequency)) + 1).toFloat()
    }
}
