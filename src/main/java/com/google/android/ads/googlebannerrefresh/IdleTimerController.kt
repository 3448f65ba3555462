/*
 * Measures how long the app has been in the foreground since start(), using a monotonic time
 * source so changes to the wall clock do not affect it. A three-state machine guarded by one lock
 * decides which calls take effect: start() only leaves STOPPED, pause() and resume() only toggle
 * between RUNNING and PAUSED, and resetAndStopTimer() returns to STOPPED from any state. Once the
 * observer is registered on the main thread, process lifecycle callbacks drive pause and resume,
 * so time stops accumulating in the background and continues on return.
 */
package com.google.android.ads.googlebannerrefresh

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.Executor
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A thread-safe timer that accumulates idle time only while the app is in the foreground. */
internal class IdleTimerController(
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val mainThreadExecutor: Executor = Executor { command ->
        Handler(Looper.getMainLooper()).post(command)
    },
) : DefaultLifecycleObserver {

    private enum class State {
        STOPPED,
        RUNNING,
        PAUSED,
    }

    private val lock = Any()
    // Set only while RUNNING; on pause, the time elapsed since this mark is added to
    // accumulatedMillis.
    internal var startTimeMark: TimeMark? = null
    internal var accumulatedMillis: Long = 0
    private var state: State = State.STOPPED

    init {
        // Lifecycle observers are added on the main thread, hence the posted call, so registration
        // happens some time after construction.
        mainThreadExecutor.execute { lifecycle.addObserver(this) }
    }

    override fun onCreate(owner: LifecycleOwner) = Unit

    override fun onStart(owner: LifecycleOwner) {
        // Has no effect until start() has run, because resume() only leaves PAUSED.
        resume()
    }

    override fun onResume(owner: LifecycleOwner) = Unit

    override fun onPause(owner: LifecycleOwner) = Unit

    override fun onStop(owner: LifecycleOwner) {
        pause()
    }

    override fun onDestroy(owner: LifecycleOwner) = Unit

    private fun getIdleTimeInMillis(): Long {
        synchronized(lock) {
            val currentSessionMillis =
                if (state == State.RUNNING) {
                    // Example: with 4200 ms accumulated and a running session of 1500 ms, the
                    // total is 5700.
                    startTimeMark?.elapsedNow()?.inWholeMilliseconds ?: 0L
                } else {
                    0L
                }
            // TODO: Ensure rounding of currentSessionMillis is acceptable.
            return accumulatedMillis + currentSessionMillis
        }
    }

    // Integer division truncates, so 5700 ms reports 5 seconds.
    internal fun getIdleTimeInSeconds(): Int = (getIdleTimeInMillis() / 1000).toInt()

    fun start() {
        synchronized(lock) {
            if (state == State.STOPPED) {
                startTimeMark = timeSource.markNow()
                state = State.RUNNING
            }
        }
    }

    fun pause() {
        synchronized(lock) {
            if (state == State.RUNNING) {
                startTimeMark?.let {
                    accumulatedMillis += it.elapsedNow().inWholeMilliseconds
                    startTimeMark = null
                    state = State.PAUSED
                }
            }
        }
    }

    fun resume() {
        synchronized(lock) {
            if (state == State.PAUSED) {
                startTimeMark = timeSource.markNow()
                state = State.RUNNING
            }
        }
    }

    fun resetAndStopTimer() {
        synchronized(lock) {
            accumulatedMillis = 0L
            startTimeMark = null
            state = State.STOPPED
        }
    }

    fun destroy() {
        // Removal of the observer is posted to the main thread, while the reset below runs at once
        // on the calling thread.
        mainThreadExecutor.execute { lifecycle.removeObserver(this) }
        resetAndStopTimer()
    }
}
