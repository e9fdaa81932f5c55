/*
 * Wraps Android runtime permission checks and requests in one stateless singleton, choosing per
 * API level which permissions each feature needs. Every public check funnels into the private
 * checkPermission, which compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED. Every
 * public request funnels into requestPermission, which asks through an activity or, failing that,
 * a fragment. Requests return nothing, and the outcome arrives later in onRequestPermissionsResult
 * with the caller's requestCode, so the grant must be read again after that callback. Two storage
 * helpers read Environment.getExternalStorageState directly.
 */
package com.galbetra.weddingplanner.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionManager {

    //region Activity Result Codes
    const val REQUEST_CODE_FOR_CAMERA = 795
    val REQUEST_CODE_FOR_CAMERA_VIDEO = 796
    const val REQUEST_CODE_FOR_GALLERY = 797
    //endregion

    //region Permission Result Codes
    val PERMISSION_REQUEST_CODE_CAMERA = 1234 //TODO: Look into creating constant integers/codes in a single location.
    val PERMISSION_REQUEST_CODE_READ_GALLERY = 2345
    val PERMISSION_REQUEST_CODE_WRITE_GALLERY = 9876
    val PERMISSION_REQUEST_CODE_CAMERA_VIDEO = 3456

    /**
     * The request methods take the code as a parameter rather than reading these fields, so the
     * caller must match the same value in its result callback.
     */
    val REQUEST_PERMISSION_CODE = 1
    val REQUEST_CODE_FOR_CALENDAR = 2

    val MUSIC_PERMISSION_RESULT_CODE = 3

    val WEATHER_PERMISSION_RESULT_CODE = 4

    val CONTACT_PERMISSION_RESULT_CODE = 5
    //endregion

    //region Permissions
    internal val PERMISSION_CAMERA = Manifest.permission.CAMERA
    internal val PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS
    /**
     * READ_DATA and WRITE_DATA are the legacy storage permissions, used below API 33 by the
     * methods that follow.
     */
    internal val PERMISSION_READ_DATA = Manifest.permission.READ_EXTERNAL_STORAGE
    internal val PERMISSION_WRITE_DATA = Manifest.permission.WRITE_EXTERNAL_STORAGE
    internal val PERMISSION_READ_CALENDAR = Manifest.permission.READ_CALENDAR
    internal val PERMISSION_WRITE_CALENDAR = Manifest.permission.WRITE_CALENDAR
    //endregion

    //region Permissions Request and Check Methods
    private fun checkPermission(
        context: Context, permission: String
    ): Boolean {

        // Starts false, so any state but PERMISSION_GRANTED, such as PERMISSION_DENIED, yields
        // false.
        var result = false

        if (ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED ) {
            result = true
        }

        return result
    }

    /**
     * Asks through the activity when one is given, otherwise through the fragment; with both null
     * nothing is requested and no callback follows. The activity path reports to the activity's
     * onRequestPermissionsResult and the fragment path to the fragment's, each with requestCode
     * and grant results in permissionArray order.
     */
    private fun requestPermission(
        activity: Activity?, fragment: Fragment?, permissionArray: Array<String>, requestCode: Int
    ) {

        if (activity != null) {
            ActivityCompat.requestPermissions(
                activity,
                permissionArray,
                requestCode
            )

        } else if (fragment != null) {
            fragment.requestPermissions(
                /* permissions */ permissionArray,
                /* requestCode */ requestCode
            )
        }
    }

    // Music Permission
    fun checkMusicPermission(context: Context): Boolean {

        var permissionResult = false

        // API 33 (TIRAMISU) and above use READ_MEDIA_AUDIO, and lower levels use
        // READ_EXTERNAL_STORAGE. requestMusicPermission makes the same split, so the check and the
        // request name the same permission on a given device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionResult = checkPermission(
                context,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            permissionResult = checkPermission(
                context,
                PERMISSION_READ_DATA
            )
        }

        return permissionResult
    }

    fun requestMusicPermission(activity: Activity, requestCode: Int) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(Manifest.permission.READ_MEDIA_AUDIO),
                requestCode = requestCode
            )
        } else {
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(PERMISSION_READ_DATA),
                requestCode = requestCode
            )
        }
    }

    // Contact Permission
    fun checkContactPermission(context: Context): Boolean {
        return checkPermission(context, PERMISSION_READ_CONTACTS)
    }

    fun requestContactPermission(activity: Activity, requestCode: Int) {
        requestPermission(
            activity = activity,
            fragment = null,
            permissionArray = arrayOf(PERMISSION_READ_CONTACTS),
            requestCode = requestCode
        )
    }

    // Camera Permission
    fun checkCameraPermission(context: Context): Boolean {

        // On API 33 and above, camera plus READ_MEDIA_IMAGES must be granted; below that, camera
        // plus both legacy storage permissions. The && chain stops at the first denial, so on an
        // API 30 device with camera and read granted but write denied, the result is false.
        var permissionResult = false

        // Determine the SDK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Check needed permissions.
            if (  checkPermission(context, PERMISSION_CAMERA) &&
                checkReadDataPermission(context)) {
                permissionResult = true
            }
        } else {

            // Check needed permissions.
            if (  checkPermission(context, PERMISSION_CAMERA) &&
                checkReadDataPermission(context) &&
                checkWriteDataPermission(context)) {
                permissionResult = true
            }
        }

        return permissionResult
    }

    /**
     * Asks for the same sets that checkCameraPermission tests, in one round under one requestCode.
     * Below API 33 the array order is camera, write, read, so in the callback grantResults[1] is
     * write and grantResults[2] is read, which is not the order the check uses.
     */
    fun requestCameraPermission(activity: Activity, requestCode: Int) {

        // Determine the SDK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Request needed permissions.
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(
                    PERMISSION_CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                ),
                requestCode = requestCode
            )
        } else {

            // Request needed permissions.
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(
                    PERMISSION_CAMERA,
                    PERMISSION_WRITE_DATA,
                    PERMISSION_READ_DATA
                ),
                requestCode = requestCode
            )
        }
    }

    fun requestExportPermission(activity: Activity, requestCode: Int) {

        // There is no API-level branch here: the two legacy storage permissions are requested on
        // every version.
        requestPermission(
            activity = activity,
            fragment = null,
            permissionArray = arrayOf(
                PERMISSION_WRITE_DATA,
                PERMISSION_READ_DATA
            ),
            requestCode = requestCode
        )
    }

    /**
     * Like the activity overload, this asks for media images on API 33 and above and for legacy
     * storage permissions below.
     */
    fun requestCameraPermission(fragment: Fragment, requestCode: Int) {
        // The array is picked inline but holds the same permissions in the same order as the
        // activity overload.
        requestPermission(
            activity = null,
            fragment = fragment,
            permissionArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
                PERMISSION_CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES
            ) else arrayOf(
                PERMISSION_CAMERA,
                PERMISSION_WRITE_DATA,
                PERMISSION_READ_DATA
            ),
            requestCode = requestCode
        )
    }

    // Calendar Permission
    fun checkCalendarPermission(context: Context): Boolean {

        // Both lookups run before the && and both must be granted, so read granted with write
        // denied returns false.
        val readCalendarPermission = checkPermission(context, PERMISSION_READ_CALENDAR)
        val writeCalendarPermission = checkPermission(context, PERMISSION_WRITE_CALENDAR)

        return readCalendarPermission && writeCalendarPermission
    }

    fun requestCalendarPermission(activity: Activity, requestCode: Int) {
        // Read and write are asked together so that one callback covers both permissions that
        // checkCalendarPermission requires.
        requestPermission(
            activity = activity,
            fragment = null,
            permissionArray = arrayOf(
                PERMISSION_READ_CALENDAR,
                PERMISSION_WRITE_CALENDAR
            ),
            requestCode = requestCode
        )
    }

    // Read Data Permission
    fun checkReadDataPermission(context: Context): Boolean {

        var permissionResult = false

        // checkCameraPermission relies on this branch for its storage half, so changing the API
        // split here changes that result too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionResult = checkPermission(
                context = context,
                permission = Manifest.permission.READ_MEDIA_IMAGES)

        } else {
            permissionResult = checkPermission(
                context = context,
                permission = PERMISSION_READ_DATA)
        }

        return permissionResult
    }

    fun requestReadDataPermission(activity: Activity, requestCode: Int) {

        // Mirrors checkReadDataPermission, using READ_MEDIA_IMAGES from API 33 and
        // READ_EXTERNAL_STORAGE below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                requestCode = requestCode
            )
        } else {
            requestPermission(
                activity = activity,
                fragment = null,
                permissionArray = arrayOf(PERMISSION_READ_DATA),
                requestCode = requestCode
            )
        }
    }

    /**
     * Like the activity version, this requests READ_MEDIA_IMAGES on API 33 and above and
     * READ_EXTERNAL_STORAGE below.
     */
    fun requestReadDataPermission(fragment: Fragment, requestCode: Int) {

        requestPermission(
            activity = null,
            fragment = fragment,
            permissionArray = arrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else PERMISSION_READ_DATA),
            requestCode = requestCode
        )
    }

    // Write Data Permission
    fun checkWriteDataPermission(context: Context): Boolean {
        // There is no API-level branch: WRITE_EXTERNAL_STORAGE is checked on every version, and
        // checkCameraPermission calls this only below API 33.
        return checkPermission(context, PERMISSION_WRITE_DATA)
    }

    fun requestWriteDataPermission(activity: Activity, requestCode: Int) {
        requestPermission(
            activity = activity,
            fragment = null,
            permissionArray = arrayOf(PERMISSION_WRITE_DATA),
            requestCode = requestCode
        )
    }

    /**
     * In this fragment variant the grant result goes to the fragment's onRequestPermissionsResult
     * instead of an activity's.
     */
    fun requestWriteDataPermission(fragment: Fragment, requestCode: Int) {
        requestPermission(
            activity = null,
            fragment = fragment,
            permissionArray = arrayOf(PERMISSION_WRITE_DATA),
            requestCode = requestCode
        )
    }
    //endregion

    //region Storage Methods
    /* Checks if external storage is available for read and write */
    fun isExternalStorageWritable(): Boolean {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state, such as
        // removed or unmounted, return false.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            return true
        }
        return false
    }

    /* Checks if external storage is available to at least read */
    fun isExternalStorageReadable(): Boolean {
        // The state is read once so both comparisons test the same value. Unlike the writable
        // check, a read-only mount also returns true.
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
    }
    //endregion

}
