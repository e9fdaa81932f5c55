package com.galbetra.weddingplanner.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils
import android.widget.EditText
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingInfo
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingPhotoData
import com.galbetra.weddingplanner.receivers.IncompleteTodoBroadcastReceiver
import com.galbetra.weddingplanner.receivers.ReminderTodoBroadcastReceiver
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared helpers. Members live in the companion object, so Java calls them as SLUtils.Companion.x.
 * Every date format is a new instance per call, because SimpleDateFormat is not thread-safe and the
 * data sources run on background executors.
 */
class SLUtils {
    companion object {
        /**
         * This is a fixed 24 hours. A calendar day that crosses a daylight-saving change is 23 or
         * 25 hours long.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        /** A module's rate prompt shows on the visit that brings its count to this number. */
        private const val RATE_MESSAGE_VISIT_COUNT = 3

        //region Stored values
        /**
         * Reads and writes dates as Jackson stores them (CouchbaseManager.initObjectMapper), e.g.
         * 2020-01-02T03:04:05.678Z in UTC, so view keys built with it sort like the stored values.
         */
        val newDateStringConverter: SimpleDateFormat
            get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                // Writing in UTC keeps the literal 'Z' true. In the local zone, a local time would
                // be written with a Z suffix.
                timeZone = TimeZone.getTimeZone("UTC")
            }

        /**
         * Null gives "". Any other value gives its toString, so the number 3 gives "3".
         */
        fun parseString(value: Any?): String = value?.toString() ?: ""

        fun parseNullableString(value: Any?): String? = value?.toString()

        fun parseStringList(value: Any?): List<String> = parseNullableStringList(value) ?: ArrayList()

        /**
         * Anything that is not a List gives null. A null element becomes the string "null".
         */
        fun parseNullableStringList(value: Any?): List<String>? = (value as? List<*>)?.map { it.toString() }

        /**
         * Only a real Number passes, so the string "5" gives 0.
         */
        fun parseNumber(value: Any?): Number = value as? Number ?: 0

        /**
         * Only a real Boolean passes, so the string "true" gives false.
         */
        fun parseBoolean(value: Any?): Boolean = value as? Boolean ?: false

        /**
         * A missing or unreadable date becomes now, as in a new model.
         */
        fun convertFromDateString(sdf: SimpleDateFormat, dateString: String?): Date =
            convertFromDateStringWithNull(sdf, dateString) ?: Date()

        fun convertFromDateStringWithNull(sdf: SimpleDateFormat, dateString: String?): Date? {
            // Null and "" return null without reaching the parser.
            if (dateString.isNullOrEmpty()) return null
            return try {
                // parse(String) needs only a leading match, so text after a readable date is
                // ignored.
                sdf.parse(dateString)
            } catch (e: ParseException) {
                // Only a ParseException is turned into null. Other exceptions reach the caller.
                null
            }
        }
        //endregion

        //region Display formats and dates
        /** e.g. "4:30 PM". */
        val singleHourFormat: SimpleDateFormat
            get() = SimpleDateFormat("h:mm a", Locale.getDefault())

        /** e.g. "Sat, June 14, 2025". */
        val monthYearFormatEEE: SimpleDateFormat
            get() = SimpleDateFormat("EEE, MMMM d, yyyy", Locale.getDefault())

        /**
         * The format uses the device locale at the time of the call, so day and month names follow
         * the current language.
         */
        fun dateString(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

        fun todoDueDate(date: Date): String = dateString(date, "EEE, MMM d, yyyy h:mm a")

        fun journalDetailDate(date: Date): String = dateString(date, "EEEE, MMMM d, yyyy")

        fun weekdayShortStringOf(date: Date): String = dateString(date, "EEE")

        /**
         * Like hourOf and minuteOf, this reads the day in the default time zone.
         */
        fun getDay(date: Date): Int = calendarOf(date).get(Calendar.DAY_OF_MONTH)

        fun hourOf(date: Date): Int = calendarOf(date).get(Calendar.HOUR_OF_DAY)

        fun minuteOf(date: Date): Int = calendarOf(date).get(Calendar.MINUTE)

        /** The month is 0-based, as in Calendar; the time is midnight. */
        fun getDateFrom(year: Int, month: Int, day: Int): Date {
            val calendar = Calendar.getInstance()
            // clear() zeroes the time fields. Without it, getInstance's current hour, minute and
            // millisecond would remain.
            calendar.clear()
            // Calendar is lenient, so out-of-range values roll over: day 0 of month 5 gives the
            // last day of month 4.
            calendar.set(year, month, day)
            return calendar.time
        }

        /** Midnight of the first day of the current month. */
        fun getFirstDateOfMonth(): Date {
            val now = Calendar.getInstance()
            return getDateFrom(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1)
        }

        fun midnight(date: Date): Date {
            val calendar = calendarOf(date)
            return getDateFrom(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }

        /** The last millisecond of the date's day. */
        fun endOfDay(date: Date): Date {
            val calendar = calendarOf(midnight(date))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            // Adding a calendar day, not 24 hours, keeps this right across daylight-saving
            // changes. For example, 14 June gives 14 June 23:59:59.999.
            return Date(calendar.timeInMillis - 1)
        }

        /**
         * Compares calendar days in the default time zone, ignoring the time.
         */
        fun areSameDay(first: Date, second: Date): Boolean = midnight(first) == midnight(second)

        /** Whole days from the earlier date to the later one, rounded down. */
        fun getNumDaysBetweenTwoDates(later: Date, earlier: Date): Long = (later.time - earlier.time) / DAY_MILLIS

        private fun calendarOf(date: Date): Calendar {
            val calendar = Calendar.getInstance()
            calendar.time = date
            return calendar
        }
        //endregion

        //region Wedding plan and default data
        /**
         * The default data: the raw resource "initial_data" (keys Categories, DefaultChecklist,
         * DefaultVendors, OtherRoles, DefaultBudgetItems).
         */
        fun generateInitialDataJObject(resources: Resources, packageName: String): JSONObject {
            // getIdentifier returns 0 when the resource is missing, and openRawResource(0) then
            // throws Resources.NotFoundException.
            val id = resources.getIdentifier("initial_data", "raw", packageName)
            val json = resources.openRawResource(id).bufferedReader().use { it.readText() }
            // Malformed JSON throws JSONException.
            return JSONObject(json)
        }

        /**
         * Sets the wedding date and the plan fields: the plan runs from the first day of this month
         * to the first day of the wedding's month, weddingMonths months apart. Returns the plan
         * key into each default to-do's "Months": "12" for 12 months or more, "6" for 6 to 11,
         * "3" for less.
         */
        fun populateWeddingInfoObjectAndGetPlanString(weddingInfo: WeddingInfo, weddingDate: Date): String {
            val start = calendarOf(getFirstDateOfMonth())
            val end = calendarOf(weddingDate)
            // The day of the month is ignored. For example, March 2025 to June 2026 gives 12 + 5 -
            // 2 = 15, so the plan is "12". A past wedding gives a negative count and "3".
            val months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH)
            weddingInfo.weddingDate = weddingDate
            weddingInfo.weddingPlanStartMonth = start.time
            weddingInfo.weddingPlanEndMonth = getDateFrom(end.get(Calendar.YEAR), end.get(Calendar.MONTH), 1)
            weddingInfo.weddingMonths = months
            return when {
                months >= 12 -> "12"
                months >= 6 -> "6"
                else -> "3"
            }
        }

        /**
         * A default to-do is due the given whole number of months before the wedding date, e.g.
         * "2" on 14 June gives 14 April; "0" is the wedding day.
         */
        fun calculateTodoDueDate(weddingDate: Date, months: String): Date {
            val calendar = calendarOf(weddingDate)
            // A value that is not a whole number throws NumberFormatException. The day is clamped,
            // so 31 March minus "1" gives the last day of February.
            calendar.add(Calendar.MONTH, -months.trim().toInt())
            return calendar.time
        }

        /**
         * Loads every photo with its photo data and thumbnail, oldest photo date first. Thumbnails
         * are read from the memory cache, or decoded and cached when missing (always when
         * reloadCache is true). Photos without photo data are left out. Runs off the main thread.
         */
        fun queryAndPopulateWeddingPhotoList(dbDataSource: DBDataSource, resources: Resources, reloadCache: Boolean): List<WeddingPhoto> {
            // binaryData holds the photo data id. An empty id would have nothing to load.
            val photos = dbDataSource.weddingPhotoList.filter { it.binaryData.isNotEmpty() }
            for (photo in photos) {
                val photoData = dbDataSource.getWeddingPhotoDataFromId(photo.binaryData)
                photo.weddingPhotoDataObject = photoData
                // Skipping the cache read forces the thumbnail to be rebuilt from the full-size
                // image.
                var thumbnail = if (reloadCache) null else dbDataSource.getThumbnailAttachmentFromCacheForWeddingPhotoData(photoData._id)
                if (thumbnail == null) {
                    val fullSize = dbDataSource.getFullSizeImageAttachment(photoData._id, WeddingPhotoData.IMAGE_ATTACHMENT)
                    thumbnail = dbDataSource.saveAttachmentIntoCacheForWeddingPhotoData(photoData._id, fullSize)
                }
                // With no thumbnail, the photo's drawable is left as it was.
                if (thumbnail != null) photo.drawable = BitmapDrawable(resources, thumbnail)
            }
            // sortedBy puts null keys first.
            return photos.sortedBy { it.weddingPhotoDataObject?.photoDate }
        }

        /**
         * Each module counts its visits under its own key. The prompt shows on the visit that
         * brings the count to RATE_MESSAGE_VISIT_COUNT, at most once per visit (HAS_SHOWN_RATE,
         * reset by each module presenter) and never after the user rated (HAS_RATED).
         */
        fun shouldDisplayRateMessageAfterCheckingAllFlags(context: Context, moduleKey: String, isEnteringModule: Boolean): Boolean {
            val localDataSource = LocalDataSource.getInstance(context)
            val preferences = localDataSource.sharedPreferences
            // Entering a module counts the visit before the comparison, so the third entry returns
            // true.
            var visits = preferences.getInt(moduleKey, 0)
            if (isEnteringModule) {
                visits++
                preferences.edit().putInt(moduleKey, visits).apply()
            }
            // Counts past RATE_MESSAGE_VISIT_COUNT never match again. Each module therefore
            // prompts on one count only, even if the user never rates.
            return !localDataSource.hasRated && !localDataSource.hasShownRate && visits == RATE_MESSAGE_VISIT_COUNT
        }

        /**
         * Digits only, grouped by the format, e.g. "$ 12,5000" gives "125,000"; no digits gives "".
         */
        fun formatMoneyStringForBudget(moneyFormat: DecimalFormat, budget: String): String {
            // A decimal point is stripped too, so "12.50" becomes 1250 before formatting.
            val digits = budget.replace(Regex("[^0-9]"), "")
            // BigInteger cannot overflow on long inputs. Leading zeros drop, so "007" gives "7".
            return if (digits.isEmpty()) "" else moneyFormat.format(digits.toBigInteger())
        }
        //endregion

        //region Categories
        /**
         * Category art is named from the category name in lower case with everything but letters
         * dropped ("Photo + Video" gives "photovideo"), as CategoriesPresenter.assignBackgroundId
         * does: icon "<name>task_1", colour "category<Name>". Unknown names get the accessories art.
         */
        fun getCategoryIconIdWith(categoryName: String?): Int =
            resourceId(R.drawable::class.java, categoryDrawableName(categoryName) + "task_1", R.drawable.accessoriestask_1)

        fun getCategoryColorIdWith(categoryName: String?): Int =
            resourceId(R.color::class.java, "category" + categoryDrawableName(categoryName).replaceFirstChar { it.uppercase() }, R.color.categoryAccessories)

        /**
         * Locale.ROOT keeps the lowercasing independent of the device language. isLetter also
         * keeps non-ASCII letters.
         */
        private fun categoryDrawableName(categoryName: String?): String =
            (categoryName ?: "").lowercase(Locale.ROOT).filter { it.isLetter() }

        private fun resourceId(type: Class<*>, name: String, fallback: Int): Int =
            try {
                // Reads the static R field by name, so renaming a resource silently switches that
                // category to the fallback.
                type.getField(name).getInt(null)
            } catch (e: NoSuchFieldException) {
                fallback
            }
        //endregion

        //region Notifications
        /**
         * The incomplete to-dos alarm goes off at AppConstants.HOURS_FROM_MIDNIGHT o'clock on the day
         * after the calculation date; a new one replaces the last.
         */
        fun setIncompleteNotification(context: Context, calculationDate: Date) {
            val calendar = calendarOf(midnight(calculationDate))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            // For example, with HOURS_FROM_MIDNIGHT of h, any time on 14 June gives 15 June at
            // h:00.
            calendar.add(Calendar.HOUR_OF_DAY, AppConstants.HOURS_FROM_MIDNIGHT)
            // The same request code and receiver give the same PendingIntent, so this replaces any
            // earlier alarm. set() is inexact, so the system may deliver it later.
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, incompletePendingIntent(context))
        }

        fun cancelIncompleteNotification(context: Context) {
            // Matching uses the request code and receiver, so a fresh intent cancels the scheduled
            // one.
            alarmManager(context).cancel(incompletePendingIntent(context))
        }

        /**
         * Milliseconds from now until the reminder, i.e. the due date less the reminder offset;
         * negative when the reminder is off or already past.
         */
        fun reminderNotificationOffsetTime(reminderValue: Int, reminderType: Int, dueDate: Date): Long {
            // An out-of-range reminderType maps to null. That, and any type not listed here,
            // returns -1 so no alarm is set.
            val unit = when (AppConstants.ReminderType.values().getOrNull(reminderType)) {
                AppConstants.ReminderType.onTime -> 0L
                AppConstants.ReminderType.minutes -> DateUtils.MINUTE_IN_MILLIS
                AppConstants.ReminderType.hours -> DateUtils.HOUR_IN_MILLIS
                AppConstants.ReminderType.days -> DAY_MILLIS
                AppConstants.ReminderType.weeks -> 7 * DAY_MILLIS
                else -> return -1
            }
            // The Int times Long product is a Long. For example, due in 2 hours with 15 minutes
            // gives 6,300,000 ms.
            return dueDate.time - reminderValue * unit - System.currentTimeMillis()
        }

        /** e.g. "Off", "On time", "15 minutes before". */
        fun generateReminderDisplayText(reminderValue: Int, reminderType: Int): String {
            // An out-of-range reminderType throws here.
            val typeText = AppConstants.displayReminderTypes[reminderType]
            // Relies on enum order: types up to onTime show their text alone, and the value is
            // ignored.
            return if (reminderType <= AppConstants.ReminderType.onTime.ordinal) typeText else "$reminderValue $typeText"
        }

        /**
         * Sets the to-do reminder alarm delayMillis from now; the receiver gets the to-do id under
         * extraKey.
         */
        fun setReminderNotification(context: Context, requestCode: Int, delayMillis: Long, extraKey: String, todoId: String) {
            val intent = Intent(context, ReminderTodoBroadcastReceiver::class.java).putExtra(extraKey, todoId)
            // The delay is added to wall-clock time, as for reminderNotificationOffsetTime's
            // result.
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, broadcast(context, requestCode, intent))
        }

        fun cancelReminderNotification(context: Context, requestCode: Int) {
            // Extras are not part of PendingIntent matching, so an intent without the to-do id
            // still cancels that request code's alarm. Each to-do needs its own request code.
            alarmManager(context).cancel(broadcast(context, requestCode, Intent(context, ReminderTodoBroadcastReceiver::class.java)))
        }

        private fun incompletePendingIntent(context: Context): PendingIntent =
            broadcast(context, AppConstants.INCOMPLETE_NOTIFICATION_REQUEST_CODE, Intent(context, IncompleteTodoBroadcastReceiver::class.java))

        private fun broadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        //endregion

        //region Views, screen and bitmaps
        fun convertDpiToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        /** Puts the cursor after the last character. */
        fun changeEditTextCursorPosition(editText: EditText) {
            editText.setSelection(editText.text.length)
        }

        /** False when the request was cancelled (no results) or any permission was denied. */
        fun wasAllPermissionsGranted(grantResults: IntArray): Boolean =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        /** A copy with rounded corners, the radius a twentieth of the shorter side. */
        fun makeRoundedRect(bitmap: Bitmap?): Bitmap? {
            if (bitmap == null) return null
            // ARGB_8888 gives the cut corners an alpha channel, so they come out transparent.
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // For example, a 400 x 300 bitmap gets a 15 px radius.
            val radius = minOf(bitmap.width, bitmap.height) / 20f
            Canvas(output).drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius, radius, paint)
            return output
        }

        /** Scales the bitmap down so its longer side fits the screen's longer side. */
        fun rescaleBitmapIfNeeded(context: Context, bitmap: Bitmap): Bitmap {
            val metrics = context.resources.displayMetrics
            // This compares longer sides regardless of orientation. For example, a 1080 x 1920
            // screen and a 4000 x 3000 bitmap give 0.48, so 1920 x 1440.
            val scale = maxOf(metrics.widthPixels, metrics.heightPixels).toFloat() / maxOf(bitmap.width, bitmap.height)
            // A bitmap that already fits is returned as the same instance.
            if (scale >= 1f) return bitmap
            // maxOf(1, …) keeps each side at least 1 px, because createScaledBitmap rejects 0.
            return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        }
        //endregion
    }
}
