package com.galbetra.weddingplanner.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.getBitmap

import java.io.File
import java.io.IOException

/**
 * Starts camera and gallery picks, and fixes photo orientation from EXIF data.
 */
object PhotoMgr {

    // TODO: Look into replacing startActivityForResult with ActivityResultLauncher.

    /**
     * Method used to start the user's camera app and take a picture,
     * first initializing a file and then assigning it as an Uri for the camera app callback.
     */
    fun takePictureWithCamera(activity: Activity, requestCode: Int): Uri? {

        // Create an intent to get image from the camera app
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        intent.resolveActivity(activity.packageManager)?.also {
            // create the File where the photo should go
            val imageFile = try {
                // If file creation fails, the capture still starts, but with no output location.
                createImageFile(activity.applicationContext)
            } catch (ex: Exception) {
                // Error occurred while creating the File
                null
            }

            // Assign the image file to the intent, or no output location if the file could not be created
            var tempImageUri: Uri? = imageFile?.let {
                // The authority string must match the FileProvider declared in the manifest, or
                // this throws.
                FileProvider.getUriForFile(
                    activity.applicationContext,
                    AppConstants.AUTHORITY,
                                            it
                )
            }

            // With a null output the camera app may return only a thumbnail in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri)

            // With a passcode on, bypasses the passcode screen when the requested picture is returned.
            StartApp.setMustBypassPasscodeActivity(LocalDataSource.getInstance(activity).getPasscodeSelection())

            // start the image capture app and send photo data to callback
            ActivityCompat.startActivityForResult(
                activity,
                intent,
                requestCode,
                null
            )

            // The caller must keep this Uri, because a full size capture is written here rather
            // than returned in the result intent.
            return tempImageUri
        }

        // Null means no app can handle image capture, so nothing was started.
        return null
    }

    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {

        // Create an image file
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random part to the name, so repeated captures do not overwrite
        // each other. A null directory falls back to the system temp directory.
        return File.createTempFile(
            AppConstants.TEMP_PIC_PREFIX,                           /* prefix */
            ".jpg"                                                  /* suffix */,
            storageDir                                              /* directory */
        )
    }

    // TODO: Look into replacing startActivityForResult with ActivityResultLauncher.

    /**
     * Method used to start the user's gallery app and select a picture,
     * then a callback to handle the returned image with intent/Uri data.
     */
    fun selectPhotoFromGallery(context: Context, requestCode: Int) {

        // Create an intent to get image from the gallery app
        val intent = Intent(Intent.ACTION_PICK)
        // The context must be an AppCompatActivity, or the cast below throws ClassCastException.
        intent.type = context.getString(R.string.intent_type_select_image)

        // With a passcode on, bypasses the passcode screen when the requested picture is returned.
        StartApp.setMustBypassPasscodeActivity(LocalDataSource.getInstance(context).getPasscodeSelection())

        // Start the image capture app and provide photo data to callback
        (context as AppCompatActivity).startActivityForResult(
            /* request  */ intent,
            /* code     */ requestCode
        )
    }

    /**
     * Method used to handle image rotation and return a properly rotated image,
     * ensuring that any EXIF image data is correctly read.
     */
    fun rotateImage(context: Context, imageUri: Uri?): Bitmap? {

        imageUri?.also {

            // Any failure, including OutOfMemoryError while decoding, gives a null result rather
            // than a crash.
            try {

                // Use the inputStream to check for EXIF image data before rotating
                val inputStream = context.contentResolver.openInputStream(imageUri)
                // The EXIF stream is closed once read. If it cannot be opened, orientation is null
                // and the rotation becomes 0.
                val exifInterface = inputStream?.use { ExifInterface(it) }
                val orientation = exifInterface?.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

                // Flips and transposed orientations fall under else and are not rotated. For
                // example, ORIENTATION_ROTATE_90 gives a 90 degree rotation.
                var rotationDegrees = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90     -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180    -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270    -> 270f
                    else                                    -> 0f
                }

                // Get the actual picture which can then be rotated and returned as a Bitmap
                var cameraBitMap = imageUri.getBitmap(context)
                cameraBitMap?.also {

                    // Rotate the picture
                    val matrix = Matrix()
                    matrix.postRotate(rotationDegrees)
                    // Creating a bitmap with the full width, height and matrix rotates the whole
                    // image; the last argument turns on filtering for a smoother result.
                    val rotatedBitMap = Bitmap.createBitmap(
                        cameraBitMap,
                        0,
                        0,
                        cameraBitMap.width,
                        cameraBitMap.height,
                        matrix,
                        true
                    )

                    return rotatedBitMap
                }

            } catch (e: OutOfMemoryError) {
                // Do nothing.
            } catch (e: Exception) {
                // Do nothing.
            }
        }

        // Reached for a null Uri, an undecodable image, or any caught error.
        return null
    }

}
