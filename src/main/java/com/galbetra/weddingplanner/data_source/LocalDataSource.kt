/*
 * Wraps one private SharedPreferences file behind typed getters and setters for app settings:
 * music playback choice, passcode, setup and login flags, tutorial and rating flags, a
 * notification date, a photo-roll position and a launch counter. getInstance creates a single
 * instance lazily and reuses it, so only the context from the first call decides which preferences
 * are opened. Every setter writes through apply, so the next getter sees the new value at once
 * while the disk write happens in the background. Each value has its own fixed key string and a
 * default that is returned while the key is absent.
 */
package com.galbetra.weddingplanner.data_source

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Date

class LocalDataSource private constructor(context: Context) {
    companion object {
        private var ourInstance: LocalDataSource? = null
        fun getInstance(context: Context): LocalDataSource
        {
            // Later calls skip construction and return the first instance, whatever context they
            // pass.
            if(ourInstance == null)
            {
                ourInstance = LocalDataSource(context)
            }

            return ourInstance!!
        }

        val SHARED_PREFERENCES = "wedding_planner_shared_preferences"
    }

    /**
     * Opened once at construction with MODE_PRIVATE, so the file belongs to this app only.
     */
    val sharedPreferences: SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

    fun getIsPlayOnStartOn():Boolean
    {
        // Defaults to true, so music plays on start until the user switches it off.
        return sharedPreferences.getBoolean("MUSIC_PLAY_ON_START_IS_ON", true)
    }

    fun setIsPlayOnStartOn(isOn: Boolean)
    {
        val editor = sharedPreferences.edit()
        editor.putBoolean("MUSIC_PLAY_ON_START_IS_ON", isOn)
        editor.apply()
    }

    fun getSelectedMusicUri(): Uri?
    {
        val uriString = sharedPreferences.getString("MUSIC_URI", "")
        // An absent key and a stored empty string both give null, so neither is parsed into an
        // empty Uri.
        if(!uriString.isNullOrEmpty()) {
            return Uri.parse(uriString)
        }
        return null
    }

    fun setSelectedMusicUri(uri: Uri?)
    {
        val editor = sharedPreferences.edit()
        // Null is saved as an empty string rather than by removing the key, and
        // getSelectedMusicUri reads both back as null.
        if(uri == null) {
            editor.putString("MUSIC_URI", "")
        }
        else {
            editor.putString("MUSIC_URI", uri.toString())
        }
        editor.apply()
    }

    fun getSelectedMusicTitle(): String {
        // The elvis keeps the result non-null even if getString yields null, and an absent key
        // gives an empty string.
        return sharedPreferences.getString("MUSIC_TITLE", "") ?: ""
    }

    fun setSelectedMusicTitle(titleString: String) {
        val editor = sharedPreferences.edit()
        editor.putString("MUSIC_TITLE", titleString)
        editor.apply()
    }

    fun getPasscodeSelection():Boolean
    {
        return sharedPreferences.getBoolean("has_passcode", false)
    }

    fun setPasscodeSelection(bool: Boolean)
    {
        val editor = sharedPreferences.edit()
        editor.putBoolean("has_passcode", bool)
        editor.apply()
    }

    fun getPasscodeString():String
    {
        // An empty string when no passcode has been saved.
        return sharedPreferences.getString("passcode_string", "") ?: ""
    }

    fun setPasscodeString(string: String)
    {
        val editor = sharedPreferences.edit()
        editor.putString("passcode_string", string)
        editor.apply()
    }

    fun getHasPassedInitialSetupWedding():Boolean
    {
        // False until a setter stores true, so a fresh install starts out as not set up.
        return sharedPreferences.getBoolean("passed_initial_setup", false)
    }

    fun setHasPassedInitialSetupWedding(hasPassed: Boolean)
    {
        val editor = sharedPreferences.edit()
        editor.putBoolean("passed_initial_setup", hasPassed)
        editor.apply()
    }

    fun getWasPreviouslyVerified(): Boolean
    {
        return sharedPreferences.getBoolean("previously_login", false)
    }

    //sets whether or not the token/logged in user is valid
    fun setWasPreviouslyVerified(value: Boolean)
    {
        val editor = sharedPreferences.edit()
        editor.putBoolean("previously_login", value)
        editor.apply()
    }

    fun getMainEmail(): String
    {
        return sharedPreferences.getString("user_email", "") ?: ""
    }

    fun setMainEmail(email: String)
    {
        val editor = sharedPreferences.edit()
        editor.putString("user_email", email)
        editor.apply()
    }

    var tutorialWelcome: Boolean
        get() = sharedPreferences.getBoolean("TUTORAL_WELCOME_SHARED", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("TUTORAL_WELCOME_SHARED", value)
            editor.apply()
        }

    var initialWelcome: Boolean
        get() = sharedPreferences.getBoolean("WELCOME_START", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("WELCOME_START", value)
            editor.apply()
        }

    var hasRated: Boolean
        get() = sharedPreferences.getBoolean("HAS_RATED", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("HAS_RATED", value)
            editor.apply()
        }

    var hasShownRate: Boolean
        get() = sharedPreferences.getBoolean("HAS_SHOWN_RATE", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("HAS_SHOWN_RATE", value)
            editor.apply()
        }

    // stored as epoch millis, -1 means no date
    var incompleteNotificationCalculationDate: Date?
        get() {
            val time = sharedPreferences.getLong("incomplete_notification_calculation_date", -1)
            // For example, a stored 1000 gives Date(1000), while the -1 sentinel and an absent key
            // both give null.
            if(time == -1L) return null
            return Date(time)
        }
        set(value) {
            val editor = sharedPreferences.edit()
            // Null is written as the -1 sentinel rather than by removing the key.
            editor.putLong("incomplete_notification_calculation_date", if (value != null) value.time else -1L)
            editor.apply()
        }

    var selectedPhotoInRoll: Int
        get() {
            // -1 when nothing has been saved, which lies outside every valid list position.
            return sharedPreferences.getInt("select_photo_roll_position", -1)
        }
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putInt("select_photo_roll_position", value)
            editor.apply()
        }

    var mainActivityCreateCount: Int
        get() {
            // 0 before the first write; the setter only stores the value it gets, so a caller
            // counts up by reading, adding one and assigning, for example 3 becomes 4.
            return sharedPreferences.getInt("main_activity_create_count", 0)
        }
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putInt("main_activity_create_count", value)
            editor.apply()
        }
}
