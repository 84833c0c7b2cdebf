// Stand-in for the 2GIS-style map SDK's entry point and runtime types (DGis, Context, Future, StatefulChannel, options).
package ru.alneria.sdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class ApiKeys(val directory: String, val map: String)

class HttpOptions(val useCache: Boolean = true)

enum class LogLevel { OFF }

class LogOptions(val systemLevel: LogLevel)

enum class PersonalDataCollectionConsent { DENIED }

class NativeException(message: String) : RuntimeException(message)

/** The SDK's context; the stand-in only keeps the application context. */
class Context internal constructor(val appContext: android.content.Context)

object DGis {
    fun initialize(
        appContext: android.content.Context,
        apiKeys: ApiKeys,
        httpOptions: HttpOptions,
        logOptions: LogOptions,
        dataCollectConsent: PersonalDataCollectionConsent
    ): Context = Context(appContext)
}

class Duration private constructor(val milliseconds: Long) {
    companion object {
        fun ofMilliseconds(milliseconds: Long) = Duration(milliseconds)
    }
}

internal val mainHandler = Handler(Looper.getMainLooper())

/** A result already known; callbacks run on the main looper, as the SDK's do. */
class Future<T> internal constructor(private val value: T) {
    fun onResult(callback: (T) -> Unit) {
        mainHandler.post { callback(value) }
    }
}

/** Holds a value and tells each connected callback of it at once and of every change. */
class StatefulChannel<T> internal constructor(initial: T) {
    private val callbacks = CopyOnWriteArrayList<(T) -> Unit>()

    var value: T = initial
        internal set(value) {
            if (field != value) {
                field = value
                callbacks.forEach { it(value) }
            }
        }

    fun connect(callback: (T) -> Unit): AutoCloseable {
        callbacks.add(callback)
        callback(value)
        return AutoCloseable { callbacks.remove(callback) }
    }
}
