/*
 * Calls a stored callback whenever the app's last resumed activity pauses, tracking resumed
 * activities by identity hash. Repeated register calls replace the callback, but the listener is
 * attached to the application only once.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal object LifecycleTracker : android.app.Application.ActivityLifecycleCallbacks {
    private var registered = false
    private val resumedActivities = HashSet<Int>()
    private var idleCallback: (() -> Unit)? = null

    fun register(application: Application, callback: () -> Unit) {
        idleCallback = callback
        if (!registered) {
            registered = true
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivities.remove(System.identityHashCode(activity))
        // When one activity opens another, the old one pauses before the new one resumes, so the
        // callback also fires in that short gap.
        if (resumedActivities.isEmpty()) idleCallback?.invoke()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivities.add(System.identityHashCode(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
