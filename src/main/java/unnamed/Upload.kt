/*
 * Works out how long an upload of a given priority should wait, opens the SQLite database whose
 * transport_contexts table keeps one next-request time for each backend and priority, and writes
 * debug logs under a shared tag prefix. UploadScheduleConfig gets one ScheduleEntry per priority
 * and an injectable clock, so delayFor can be driven with fixed times.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.android.datatransport.Priority

// What scheduleUpload reads: the transport context, its schedule settings and the database.

typealias TransportContextModel = com.google.android.datatransport.runtime.TransportContext

object PriorityMapping {
    fun toValue(priority: Priority) = com.google.android.datatransport.runtime.util.PriorityMapping.toInt(priority)
}

enum class UploadFlag { NETWORK_UNMETERED, DEVICE_IDLE, DEVICE_CHARGING }

/** Uploads of one priority wait delta, three times longer with each further attempt, up to maxDelay. */
class ScheduleEntry(val delta: Long, val maxDelay: Long, val flags: Set<UploadFlag> = emptySet())

class UploadScheduleConfig(val configs: Map<Priority, ScheduleEntry>, private val clock: () -> Long = System::currentTimeMillis) {
    /** The wait before an upload: the attempt's back-off, or longer until the backend's next request time. */
    fun delayFor(priority: Priority, nextRequestMs: Long, attempt: Int): Long {
        // getValue throws NoSuchElementException when the priority has no entry.
        val entry = configs.getValue(priority)
        var backoff = minOf(entry.delta, entry.maxDelay)
        // Attempt 0 or 1 repeats nothing. With delta 1000 and maxDelay 10000, attempt 3 goes 1000,
        // 3000, 9000, and attempt 4 is capped at 10000.
        repeat(attempt - 1) { backoff = minOf(backoff * 3, entry.maxDelay) }
        // If the next request time has already passed, the difference is negative and the back-off
        // wins.
        return maxOf(nextRequestMs - clock(), backoff)
    }
}

/** Opens the transport database, in memory when name is null, and owns its schema. */
class DatabaseProvider(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    fun database(): SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        // Because of the UNIQUE pair, inserting a second row for the same backend and priority
        // fails.
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL, UNIQUE (backend_name, priority))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

object LogHelper {
    fun tagFor(tag: String) = "TRuntime.$tag"

    fun debug(tag: String, format: String, arg: Any?) {
        val logTag = tagFor(tag)
        // The message is formatted only when the tag is loggable at debug level.
        if (Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, String.format(format, arg))
    }
}
