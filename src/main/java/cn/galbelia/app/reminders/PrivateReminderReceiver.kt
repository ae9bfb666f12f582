/*
 * Reconciles reminders off the main thread when a broadcast arrives. onReceive takes a
 * PendingResult from goAsync and queues the injected reconcile function on a shared single-thread
 * executor, which runs the queued work one at a time. A failure schedules a retry alarm 15 minutes
 * later, and the PendingResult is finished on every path.
 */
package cn.galbelia.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.reminder.AndroidReminderNotifier
import app.reminder.ReminderPlugin
import app.reminder.ReminderScheduler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PrivateReminderReceiver(
  private val reconcile: (Context) -> Unit = ::reconcileReminders,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val pending = goAsync()
    executor.execute { runReconcile(context, pending) }
  }

  private fun runReconcile(
    context: Context,
    pending: PendingResult,
  ) {
    try {
      reconcile(context)
    } catch (_: Exception) {
      // Reconciliation failed: schedule a retry alarm 15 minutes from now.
      try {
        AndroidReminderNotifier(context)
          .scheduleAlarm(
            0,
            System.currentTimeMillis() + 15 * 60 * 1_000L,
          )
      } catch (_: Exception) {
        // Failing the fallback alarm must never crash the broadcast receiver.
      }
    } finally {
      // Finishing here, even after errors, releases the broadcast held open by goAsync.
      pending.finish()
    }
  }

  companion object {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun reconcileReminders(context: Context) {
      ReminderPlugin.runWithQueue(context, ::reconcileReminder)
    }

    fun reconcileReminder(scheduler: ReminderScheduler) {
      scheduler.sync()
    }
  }
}
