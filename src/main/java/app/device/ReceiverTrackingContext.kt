/*
 * Wraps a Context so that a receiver registered through any of the four registerReceiver overloads
 * is recorded, and unregisterAll can release them together. The list is only read or changed while
 * holding one lock. getApplicationContext returns the wrapper itself, so code that registers
 * through the application context is still tracked. Whether a receiver is already recorded is
 * decided by object identity.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

/**
 * 跟踪已注册接收器的 Context 包装，可一次性注销全部接收器。
 */
class ReceiverTrackingContext(base: Context) : ContextWrapper(base) {
  private val lock = Any()
  private val receivers = mutableListOf<BroadcastReceiver>()

  override fun getApplicationContext(): Context = this

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    trackReceiver(receiver)
    return super.registerReceiver(receiver, filter)
  }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter?,
    flags: Int
  ): Intent? {
    trackReceiver(receiver)
    return super.registerReceiver(receiver, filter, flags)
  }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter?,
    broadcastPermission: String?,
    scheduler: Handler?
  ): Intent? {
    trackReceiver(receiver)
    return super.registerReceiver(receiver, filter, broadcastPermission, scheduler)
  }

  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter?,
    broadcastPermission: String?,
    scheduler: Handler?,
    flags: Int
  ): Intent? {
    trackReceiver(receiver)
    return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags)
  }

  override fun unregisterReceiver(receiver: BroadcastReceiver?) {
    synchronized(lock) {
      // The record is removed before the platform call, so it is dropped even if that call throws.
      receivers.removeAll { isSameReceiver(receiver, it) }
    }
    super.unregisterReceiver(receiver)
  }

  private fun trackReceiver(receiver: BroadcastReceiver?) {
    if (receiver == null) return
    synchronized(lock) {
      // Duplicates are skipped, so a receiver registered with several filters is listed once and
      // unregistered once.
      if (receivers.none { isSameReceiver(receiver, it) }) {
        receivers.add(receiver)
      }
    }
  }

  fun unregisterAll(): Boolean {
    var allSuccessful = true
    synchronized(lock) {
      // 创建列表副本以避免在迭代过程中修改
      val currentReceivers = receivers.toList()
      currentReceivers.forEach { receiver ->
        try {
          // Calling super directly skips this class's own unregisterReceiver, which would edit the
          // list inside the loop.
          super.unregisterReceiver(receiver)
        } catch (_: Exception) {
          allSuccessful = false
        }
      }
      // Every receiver is dropped, a failed one too: it is not registered, so a retry would fail
      // again.
      receivers.clear()
    }
    // False if any unregistration threw; the list is empty either way.
    return allSuccessful
  }

  private companion object {
    fun isSameReceiver(target: BroadcastReceiver?, candidate: BroadcastReceiver): Boolean {
      // Reference equality, not equals, so distinct receiver objects are never treated as the
      // same.
      return candidate === target
    }
  }
}
