package com.soltavex.assistant.tools

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.provider.AlarmClock
import com.soltavex.assistant.data.model.SystemDiagnostics
import java.util.Locale

/**
 * Device Controller
 * Launches apps and drives the torch, battery, storage, alarm and timer services of the device.
 */
class DeviceController(private val context: Context) {

    private val systemAppController = SystemAppController(context)

    private var isFlashlightOn = false

    /** Starts the first launchable app whose label or package name contains the name. */
    fun launchAppByName(name: String): Pair<Boolean, String> {
        val wanted = name.trim().lowercase(Locale.ROOT)
        if (wanted.isEmpty()) return Pair(false, "No application name was given, sir.")
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val match = pm.queryIntentActivities(launcher, 0).firstOrNull {
            it.loadLabel(pm).toString().lowercase(Locale.ROOT).contains(wanted) ||
                it.activityInfo.packageName.lowercase(Locale.ROOT).contains(wanted)
        } ?: return Pair(false, "I could not find an installed application matching \"$name\", sir.")
        val label = match.loadLabel(pm)
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(match.activityInfo.packageName, match.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Launching $label, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not launch $label: ${e.message}")
        }
    }

    /** Switches the torch of the first camera with a flash unit; false when there is none. */
    fun toggleFlashlight(on: Boolean): Boolean {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
            val cameraId = cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return false
            cameraManager.setTorchMode(cameraId, on)
            isFlashlightOn = on
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Battery level in percent and whether it is charging, from the sticky battery broadcast. */
    fun getBatteryStatus(): Pair<Int, Boolean> {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 0
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return Pair(percent, charging)
    }

    fun getSystemDiagnostics(): SystemDiagnostics {
        val (percent, charging) = getBatteryStatus()
        val stat = StatFs(Environment.getDataDirectory().path)
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memoryInfo)
        return SystemDiagnostics(
            batteryPercent = percent,
            isCharging = charging,
            availableStorageMb = stat.availableBytes / (1024 * 1024),
            totalStorageMb = stat.totalBytes / (1024 * 1024),
            availableRamMb = memoryInfo.availMem / (1024 * 1024),
            isFlashlightOn = isFlashlightOn
        )
    }

    fun createTimer(seconds: Int, label: String): Pair<Boolean, String> {
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        val length = if (seconds % 60 == 0) "${seconds / 60} minute(s)" else "$seconds seconds"
        return start(intent, "Timer set for $length, sir.", "set the timer")
    }

    fun createAlarm(hour: Int, minute: Int, label: String): Pair<Boolean, String> {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        return start(intent, String.format(Locale.US, "Alarm set for %02d:%02d, sir.", hour, minute), "set the alarm")
    }

    fun dialPhone(number: String): Pair<Boolean, String> = systemAppController.openDialer(number)

    private fun start(intent: Intent, done: String, what: String): Pair<Boolean, String> {
        return try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Pair(true, done)
        } catch (e: Exception) {
            Pair(false, "Could not $what: ${e.message}")
        }
    }
}
