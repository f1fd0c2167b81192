package com.gardaza.app.modules

import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The real alarm: [AlarmManager], set to wake the device, with the reminder
 * delivered on the main thread.
 */
class SystemReminderAlarm(context: Context) : ModuleReminders.Alarm {

  private val alarms = context.getSystemService(AlarmManager::class.java)!!
  private val handler = Handler(Looper.getMainLooper())
  private var listener: AlarmManager.OnAlarmListener? = null

  override fun set(at: Long, due: () -> Unit) {
    // One alarm at a time: setting a new one replaces the previous one.
    cancel()
    val listener =
      AlarmManager.OnAlarmListener {
        // Cleared before [due] runs, so a new alarm set from inside [due] is not cancelled by this
        // one.
        this@SystemReminderAlarm.listener = null
        due()
      }
    this.listener = listener
    // RTC_WAKEUP reads [at] as wall-clock milliseconds. The listener runs through [handler] on the
    // main looper.
    alarms.setExact(AlarmManager.RTC_WAKEUP, at, TAG, listener, handler)
  }

  override fun cancel() {
    listener?.let(alarms::cancel)
    listener = null
  }

  companion object {
    const val TAG = "SeeLI:module-reminder"
  }
}
