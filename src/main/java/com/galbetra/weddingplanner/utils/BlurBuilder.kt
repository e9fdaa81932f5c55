/*
 * Produces blurred bitmaps of an activity's window, either the content below the status bar or the
 * status-bar strip itself. Each public method captures the decor view through its drawing cache,
 * crops the needed region, then hands it to the private blur, which downsamples by BITMAP_SCALE
 * and runs the RenderScript blur intrinsic. Any exception during capture or blur is printed and
 * turned into a null return, so callers must handle null.
 */
package com.galbetra.weddingplanner.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Helper class to generate Blur Images from an Activity
 */
class BlurBuilder {

    companion object {
        /**
         * Scale applied to both sides before blurring: a 1080×1920 capture becomes 432×768, so the
         * blur runs on 16% of the pixels and the returned bitmap keeps that smaller size.
         */
        val BITMAP_SCALE = 0.4f

        /**
         * Uses RenderScript to use hardware acceleration for blurring the screenshot
         * @param image - bitmap image to blur
         */
        @Throws(Exception::class)
        private fun blur(context: Context, image: Bitmap, blurRadius: Float): Bitmap {
            val width = Math.round(image.width * BITMAP_SCALE)
            val height = Math.round(image.height * BITMAP_SCALE)

            // Passing false skips bilinear filtering when downscaling.
            val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
            // Target for the blurred pixels, sized like the scaled input.
            val outputBitmap = Bitmap.createBitmap(inputBitmap)

            val rs = RenderScript.create(context)
            // Blur intrinsic set up for pixels of four 8-bit channels.
            val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
            val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
            // The intrinsic accepts radii above 0 up to 25; any other value throws, which the
            // public wrappers catch and turn into null.
            theIntrinsic.setRadius(blurRadius)
            theIntrinsic.setInput(tmpIn)
            theIntrinsic.forEach(tmpOut)
            // forEach wrote into the allocation only, so the result must be copied back into the
            // bitmap.
            tmpOut.copyTo(outputBitmap)
            // A new RenderScript context is created on each call, and this releases it.
            rs.destroy()
            return outputBitmap
        }

        /**
         * Process the given activity screenshot to generate the blurred background
         */
        fun blur(activity: Activity, blurRadius: Float): Bitmap? {
            var blurBitmap : Bitmap? = null
            try {
                val bitmap = takeScreenShot(activity)
                blurBitmap = blur(activity, bitmap, blurRadius)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return blurBitmap
        }

        fun statusBarBlur(activity: Activity, blurRadius: Float): Bitmap? {
            var blurBitmap : Bitmap? = null
            try {
                val bitmap = takeScreenShotForStatusBar(activity)
                blurBitmap = blur(activity, bitmap, blurRadius)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return blurBitmap
        }

        /**
         * Gets the whole screen screenshot, includes toolbar but not status bar
         */
        private fun takeScreenShot(activity: Activity): Bitmap {
            val view = activity.window.decorView
            // The drawing cache renders the whole decor view into a bitmap that the crop below
            // reads from.
            view.isDrawingCacheEnabled = true
            view.buildDrawingCache()
            val decorBitmap = view.drawingCache

            val frame = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(frame)
            // The top of the visible frame serves as the status bar height, for example 63 pixels.
            val statusBarHeight = frame.top
            val display = activity.windowManager.defaultDisplay

            val point = Point()
            display.getSize(point)

            // Keeps rows from statusBarHeight downward, e.g. 1920 - 63 = 1857 rows starting at row
            // 63; if that runs past the cached bitmap, createBitmap throws and blur returns null.
            val screenShot = Bitmap.createBitmap(decorBitmap, 0, statusBarHeight, point.x, point.y - statusBarHeight)
            // The cache is freed once the crop exists.
            view.destroyDrawingCache()

            return screenShot
        }

        private fun takeScreenShotForStatusBar(activity: Activity): Bitmap {
            val view = activity.window.decorView
            view.isDrawingCacheEnabled = true
            view.buildDrawingCache()
            val decorBitmap = view.drawingCache

            val frame = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(frame)
            val statusBarHeight = frame.top
            val display = activity.windowManager.defaultDisplay

            val point = Point()
            display.getSize(point)

            // Keeps only the top strip; when frame.top is 0 the height is 0, createBitmap throws,
            // and statusBarBlur returns null.
            val statusBarShot = Bitmap.createBitmap(decorBitmap, 0, 0, point.x, statusBarHeight)
            view.destroyDrawingCache()

            return statusBarShot
        }
    }
}
