/*
 * Turns Android activity lifecycle callbacks into two signals. Started and stopped activities are
 * counted by AppVisibility. Each resumed activity becomes the current ActivityInfo, which is then
 * passed to every listener. Created, paused, saved and destroyed callbacks are ignored.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.activity.ActivityInfo
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Follows the app's activities through the Application's lifecycle callbacks: the resumed one is
 * the current activity, and started ones keep the app in the foreground.
 */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    interface Listener {
        fun onActivityChanged(activity: ActivityInfo)
    }

    /**
     * Copy-on-write, so listeners can be added or removed while a notification is iterating.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    private var current: ActivityInfo? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun currentActivity(): ActivityInfo? = current

    override fun onActivityStarted(activity: Activity) = AppVisibility.activityStarted()

    override fun onActivityResumed(activity: Activity) {
        // Named by the fully qualified class name, e.g. com.example.MainActivity.
        val info = ActivityInfo(activity.javaClass.name)
        // Set before listeners are told, so a listener that calls currentActivity sees the new
        // activity.
        current = info
        listeners.forEach { it.onActivityChanged(info) }
    }

    override fun onActivityStopped(activity: Activity) = AppVisibility.activityStopped()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
