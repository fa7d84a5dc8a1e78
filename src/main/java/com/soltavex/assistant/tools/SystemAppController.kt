/*
 * Turns assistant requests into Android actions: most methods build an Intent, add
 * FLAG_ACTIVITY_NEW_TASK, start it through the held Context and report the outcome as a Pair of a
 * success flag and a spoken-style reply. Where a first attempt may not resolve, the methods chain
 * fallbacks, either by checking resolveActivity first or by catching the failure of startActivity
 * and trying the next Intent. Volume and call handling go through system services instead of
 * activities. File sharing searches a fixed list of storage directories, turns the hit into a
 * FileProvider content URI and hands it to a share chooser. startAppCall reuses openDialer as its
 * fallback, and the only state kept between calls is the lazily fetched AudioManager.
 */
package com.soltavex.assistant.tools

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * System & App Controller
 * Uses standard Android intents and system services.
 */
class SystemAppController(private val context: Context) {

    /**
     * Fetched on first use and then reused. It is null when the service lookup does not yield an
     * AudioManager, and the volume methods below then return a failure Pair. answerCall and
     * endCall look up their own AudioManager instead of using this field.
     */
    private val audioManager: AudioManager? by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    // 1. Settings Controller
    fun openSettings(section: String = ""): Pair<Boolean, String> {
        return try {
            // The section is matched case-insensitively against fixed aliases, so "Wi-Fi" becomes
            // "wi-fi" and opens the Wi-Fi page. An empty or unrecognised section opens the
            // top-level settings screen.
            val action = when (section.lowercase()) {
                "wifi", "wi-fi", "network", "internet" -> android.provider.Settings.ACTION_WIFI_SETTINGS
                "sound", "audio", "volume" -> android.provider.Settings.ACTION_SOUND_SETTINGS
                "bluetooth", "bt" -> android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
                "display", "screen", "brightness" -> android.provider.Settings.ACTION_DISPLAY_SETTINGS
                "battery", "power" -> android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS
                "applications", "apps" -> android.provider.Settings.ACTION_APPLICATION_SETTINGS
                "storage" -> android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS
                "security" -> android.provider.Settings.ACTION_SECURITY_SETTINGS
                else -> android.provider.Settings.ACTION_SETTINGS
            }
            val intent = Intent(action)
            // Needed because the Context may not be an Activity. Starting an activity from a
            // non-Activity context without this flag throws, which would land in the catch below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // For an empty section the reply names "system" instead of a blank, so openSettings()
            // yields "Accessing system settings, sir."
            Pair(true, "Accessing ${section.ifEmpty { "system" }} settings, sir.")
        } catch (e: Exception) {
            // Any failure, such as no activity handling the chosen action, becomes a false result
            // carrying the exception message instead of propagating.
            Pair(false, "Unable to access settings: ${e.message}")
        }
    }

    // 2. Camera Controller
    fun openCamera(): Pair<Boolean, String> {
        return try {
            // Opens the still-image camera in its normal mode. No output URI is passed, so nothing
            // about the taken photo comes back to this class.
            val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Optical sensors online. Camera subsystem engaged, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not engage camera: ${e.message}")
        }
    }

    // 3. Gallery Controller
    fun openGallery(): Pair<Boolean, String> {
        // Tries four strategies in order and returns at the first that starts an activity. The
        // first two check resolveActivity before starting, so an unhandled Intent falls through
        // silently instead of throwing.
        val pm = context.packageManager

        // 1. Try standard ACTION_PICK with image media store URI (opens file picker / active gallery)
        try {
            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Null means no installed activity handles the pick Intent, so the next strategy is
            // tried.
            if (pickIntent.resolveActivity(pm) != null) {
                context.startActivity(pickIntent)
                return Pair(true, "Accessing visual media archives and albums, sir.")
            }
        } catch (e: Exception) {}

        // 2. Try standard VIEW intent of MediaStore images (opens active gallery app)
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Same check as the pick attempt, here for a VIEW of the image collection with an
            // image MIME type.
            if (viewIntent.resolveActivity(pm) != null) {
                context.startActivity(viewIntent)
                return Pair(true, "Visual gallery online, sir.")
            }
        } catch (e: Exception) {}

        // 3. Try launch of popular gallery apps
        val galleryPackages = listOf(
            "com.google.android.apps.photos",
            "com.android.gallery3d",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.coloros.gallery3d",
            "com.huawei.photos",
            "com.oneplus.gallery"
        )

        // Packages are tried in list order, and the first one with a launcher entry wins.
        // getLaunchIntentForPackage returns null for packages that are not installed or have no
        // launcher activity.
        for (pkg in galleryPackages) {
            val launchIntent = pm.getLaunchIntentForPackage(pkg)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                return Pair(true, "Accessing photo albums and gallery archives, sir.")
            }
        }

        // 4. Fallback: Generic GET_CONTENT of images
        return try {
            // Last resort when nothing above started. Unlike the earlier steps it is not checked
            // with resolveActivity, so a missing handler surfaces as the false result in the
            // catch.
            val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT)
            fallbackIntent.type = "image/*"
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallbackIntent)
            Pair(true, "Accessing photo archives, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not open visual gallery: ${e.message}")
        }
    }

    /**
     * Returns a content URI for the most recently added image in shared storage. It returns null
     * when the query yields no cursor, when the collection is empty, or when the query throws, for
     * example without media read permission.
     */
    fun getLatestPhotoUri(): Uri? {
        return try {
            val projection = arrayOf(MediaStore.Images.Media._ID)
            // Sorting by DATE_ADDED descending puts the newest image in the first row, so only
            // moveToFirst is needed; use closes the cursor on every path.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val id = cursor.getLong(columnIndex)
                    // Appends the row id to the collection URI, so an id of 42 gives the
                    // collection URI with "/42" added.
                    android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // 4. Messages Controller
    fun composeSms(recipient: String = "", message: String = ""): Pair<Boolean, String> {
        return try {
            // An empty recipient still produces an "smsto:" URI, so the messaging app opens its
            // compose screen without a preset number.
            val uri = if (recipient.isNotEmpty()) {
                Uri.parse("smsto:$recipient")
            } else {
                Uri.parse("smsto:")
            }
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            if (message.isNotEmpty()) {
                // "sms_body" is the extra that messaging apps read for the prefilled text. It is
                // omitted when message is empty, so no blank body is set.
                intent.putExtra("sms_body", message)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // The recipient is appended to the reply only when given, e.g. "5551234" yields
            // "...ready for 5551234, sir."
            Pair(true, "Encrypted comms dispatch ready${if (recipient.isNotEmpty()) " for $recipient" else ""}, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not dispatch comms message: ${e.message}")
        }
    }

    // 5. Phone & Call Controller
    fun openDialer(phoneNumber: String = ""): Pair<Boolean, String> {
        return try {
            val uri = if (phoneNumber.isNotEmpty()) {
                Uri.parse("tel:$phoneNumber")
            } else {
                Uri.parse("tel:")
            }
            // ACTION_DIAL only shows the number in the dialer for the user to place the call. It
            // does not call, so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Telecommunications dialer engaged${if (phoneNumber.isNotEmpty()) " for $phoneNumber" else ""}, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not engage dialer: ${e.message}")
        }
    }

    // 5.1 Call Answer Controller
    fun answerCall(): Pair<Boolean, String> {
        return try {
            // From Android 8.0 TelecomManager can accept a ringing call, but only with the
            // ANSWER_PHONE_CALLS permission. That permission is checked first, so a missing grant
            // gets its own message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
                val hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ANSWER_PHONE_CALLS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasPerm) {
                    telecomManager?.acceptRingingCall()
                    Pair(true, "Comms channel established. Answering incoming call, sir.")
                } else {
                    Pair(false, "Telecommunications clearance required. Please grant 'Answer Calls' clearance, sir.")
                }
            } else {
                // Fallback on older Android versions using the headset hook media button
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Below Android 8.0 the method simulates one press of the headset hook key: a down
                // event followed by an up event, both dispatched as media key events.
                val buttonDown = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK)
                val buttonUp = android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_HEADSETHOOK)
                audioManager?.dispatchMediaKeyEvent(buttonDown)
                audioManager?.dispatchMediaKeyEvent(buttonUp)
                Pair(true, "Comms channel patched via audio headset hook, sir.")
            }
        } catch (e: SecurityException) {
            // Caught before the general Exception, so a permission failure raised by the telephony
            // call is reported with its own wording.
            Pair(false, "Security clearance needed to accept call: ${e.message}")
        } catch (e: Exception) {
            Pair(false, "Could not accept call: ${e.message}")
        }
    }

    // 5.2 Call Terminate Controller
    fun endCall(): Pair<Boolean, String> {
        return try {
            // From Android 9 TelecomManager.endCall is available. It is gated on the same
            // ANSWER_PHONE_CALLS permission that answerCall checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
                val hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ANSWER_PHONE_CALLS) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasPerm) {
                    // A null TelecomManager is treated as false. Either result of endCall leads to
                    // a true Pair, differing only in wording.
                    val ended = telecomManager?.endCall() ?: false
                    if (ended) {
                        Pair(true, "Call terminated. Comms channel closed, sir.")
                    } else {
                        Pair(true, "Call termination vector dispatched, sir.")
                    }
                } else {
                    Pair(false, "Telecommunications clearance required to terminate calls, sir.")
                }
            } else {
                // Fallback below Android 9 via reflective ITelephony access
                try {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                    // Below Android 9 the method reaches the hidden getITelephony method of
                    // TelephonyManager through reflection and invokes endCall on the object it
                    // returns. Any reflection failure drops to the headset-hook path in the inner
                    // catch.
                    val m = telephonyManager?.javaClass?.getDeclaredMethod("getITelephony")
                    m?.isAccessible = true
                    val telephonyService = m?.invoke(telephonyManager)
                    val endCallMethod = telephonyService?.javaClass?.getDeclaredMethod("endCall")
                    endCallMethod?.invoke(telephonyService)
                    Pair(true, "Call disconnected via telephony bus, sir.")
                } catch (e: Exception) {
                    // Fallback pulse hook
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    // Same down-then-up headset hook press as in answerCall, used here when the
                    // reflective path throws.
                    val buttonDown = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK)
                    val buttonUp = android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_HEADSETHOOK)
                    audioManager?.dispatchMediaKeyEvent(buttonDown)
                    audioManager?.dispatchMediaKeyEvent(buttonUp)
                    Pair(true, "Termination pulse sent to active call, sir.")
                }
            }
        } catch (e: SecurityException) {
            Pair(false, "Security clearance error terminating call: ${e.message}")
        } catch (e: Exception) {
            Pair(false, "Unable to terminate call: ${e.message}")
        }
    }

    // 6. Clock Controller
    fun openClock(mode: String = "alarm"): Pair<Boolean, String> {
        return try {
            // "stopwatch" and "timer" both map to the timers screen. Any other mode, including the
            // default "alarm", opens the alarm list.
            val intent = when (mode.lowercase()) {
                "stopwatch" -> Intent(android.provider.AlarmClock.ACTION_SHOW_TIMERS)
                "timer" -> Intent(android.provider.AlarmClock.ACTION_SHOW_TIMERS)
                else -> Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Chronometer and temporal systems online, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not access temporal subsystem: ${e.message}")
        }
    }

    // 7. Navigation Controller
    fun navigateDestination(query: String): Pair<Boolean, String> {
        return try {
            // The 0,0 coordinates with a q parameter ask the map app to search for the text.
            // Uri.encode escapes the query, so "Central Park" is sent as "Central%20Park", while
            // the reply keeps the raw text.
            val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(query)}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mapIntent)
            Pair(true, "Plotting flight vector to $query, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not plot flight vector: ${e.message}")
        }
    }

    // 8. File Manager Controller
    fun openFileManager(): Pair<Boolean, String> {
        return try {
            // The action string is passed literally. If no activity handles it, startActivity
            // throws and the catch reports failure.
            val intent = Intent("android.intent.action.VIEW_DOWNLOADS")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Accessing local file archives and storage sectors, sir.")
        } catch (e: Exception) {
            Pair(false, "Could not access file archives: ${e.message}")
        }
    }

    // 9. Calculator Controller
    fun openCalculator(): Pair<Boolean, String> {
        return try {
            val intent = Intent()
            // Asks for the main activity of whichever app declares the calculator category. If
            // none is installed, startActivity throws ActivityNotFoundException, and the catch
            // tries a fixed package instead.
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Pair(true, "Computational engine deployed, sir.")
        } catch (e: Exception) {
            try {
                // Android calc launch fallback via stock package
                val pm = context.packageManager
                // Null when that package is not installed or has no launcher entry, which yields
                // the "not found" result rather than an exception.
                val launchIntent = pm.getLaunchIntentForPackage("com.google.android.calculator")
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(launchIntent)
                    Pair(true, "Computational engine deployed, sir.")
                } else {
                    Pair(false, "Calculator app not found on device.")
                }
            } catch (ex: Exception) {
                Pair(false, "Could not open calculator: ${ex.message}")
            }
        }
    }

    // 10. Volume Controller
    fun adjustVolume(increase: Boolean): Pair<Boolean, String> {
        // Returns early with a failure when the lazy AudioManager could not be obtained.
        val am = audioManager ?: return Pair(false, "Audio subsystem unavailable")
        val dir = if (increase) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        // Moves the music stream one step in the chosen direction, and FLAG_SHOW_UI shows the
        // system volume panel.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI)
        // The new level is read back after the adjustment and scaled to a percentage with integer
        // division, so level 7 of a maximum of 15 gives 700 / 15 = 46%.
        val vol = (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val state = if (increase) "increased" else "decreased"
        return Pair(true, "Acoustic output $state to $vol%, sir.")
    }

    fun toggleMute(): Pair<Boolean, String> {
        val am = audioManager ?: return Pair(false, "Audio subsystem unavailable")
        // Only the music stream is considered, and any non-zero level counts as unmuted.
        val curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (curVol > 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)
            return Pair(true, "Audio output muted, sir.")
        } else {
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Unmuting does not restore the earlier level. It sets half the maximum with integer
            // division, so a maximum of 15 gives 7.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol / 2, AudioManager.FLAG_SHOW_UI)
            return Pair(true, "Audio output restored, sir.")
        }
    }

    // --- COMMUNICATION & SHARING APPS SPECIALIZED CONTROLLERS ---

    /**
     * Advanced message sender capable of opening chat with specific number via WhatsApp URI scheme or sending via Telegram.
     */
    fun sendAppMessage(app: String, recipient: String, message: String): Pair<Boolean, String> {
        // Matching is on the lowercased app name. A name containing a keyword or equal to the
        // short alias selects a branch, and the when tests branches in order, so the first match
        // wins.
        val cleanApp = app.lowercase()
        return try {
            when {
                cleanApp.contains("whatsapp") || cleanApp == "wa" -> {
                    // Strip non-numeric characters except '+' for WhatsApp API dial URI
                    val cleanNumber = recipient.replace(Regex("[^0-9+]"), "")
                    if (cleanNumber.length >= 7) {
                        // The link's phone parameter takes the number without a leading plus, so
                        // the example above is sent as "15551234567".
                        val dialNumber = if (cleanNumber.startsWith("+")) cleanNumber.removePrefix("+") else cleanNumber
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=$dialNumber&text=${Uri.encode(message)}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Pinning the package sends the link straight to that app. If the package
                        // is absent, startActivity throws and the catch opens the same link
                        // unpinned, so any handler for the https link can take it.
                        intent.setPackage("com.whatsapp")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(intent)
                            Pair(true, "WhatsApp dispatch channel opened for +$dialNumber with transmission, sir.")
                        } catch (e: Exception) {
                            // Fallback: open the link without a fixed package
                            val fallback = Intent(Intent.ACTION_VIEW, uri)
                            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(fallback)
                            Pair(true, "Dispatching WhatsApp transmission via uplink protocol, sir.")
                        }
                    } else {
                        // No real number -> open WhatsApp with share contact dialog
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.setPackage("com.whatsapp")
                        // With no usable number, the recipient text is folded into the message as
                        // "@name message", and the chat is chosen inside the app's share screen.
                        intent.putExtra(Intent.EXTRA_TEXT, if (recipient.isNotEmpty()) "@$recipient $message" else message)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(intent)
                            Pair(true, "WhatsApp comms terminal active for $recipient, sir.")
                        } catch (e: Exception) {
                            // If the pinned share cannot start, the same Intent is offered through
                            // a chooser. An exception here reaches the outer catch and yields a
                            // false result.
                            val fallback = Intent.createChooser(intent, "Dispatch message via")
                            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(fallback)
                            Pair(true, "Routing comms to external messaging application, sir.")
                        }
                    }
                }

                cleanApp.contains("telegram") || cleanApp == "tg" -> {
                    // Telegram username or contact: t.me/username
                    val cleanTgUser = recipient.replace("@", "").trim()
                    if (cleanTgUser.isNotEmpty() && !cleanTgUser.contains(" ")) {
                        // The message is URL-encoded into the text parameter of the link.
                        val uri = Uri.parse("https://t.me/$cleanTgUser?text=${Uri.encode(message)}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage("org.telegram.messenger")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(intent)
                            Pair(true, "Telegram transmission channel open for @$cleanTgUser, sir.")
                        } catch (e: Exception) {
                            // Fallback: generic URI
                            val fallback = Intent(Intent.ACTION_VIEW, uri)
                            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(fallback)
                            Pair(true, "Telegram dispatch forwarded to network stream, sir.")
                        }
                    } else {
                        // Open Telegram share with contact picker
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.setPackage("org.telegram.messenger")
                        intent.putExtra(Intent.EXTRA_TEXT, message)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Unlike the username path, this one always goes through a chooser and has
                        // no local fallback, so a failure reaches the outer catch.
                        val chooser = Intent.createChooser(intent, "Share via Telegram")
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(chooser)
                        Pair(true, "Telegram comms dispatch active, sir.")
                    }
                }

                // Any name containing "mail" matches here, which already covers "gmail" and
                // "email".
                cleanApp.contains("mail") || cleanApp.contains("gmail") || cleanApp.contains("email") -> {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    // Only a value containing "@" is used as the address. Otherwise the mail app
                    // opens with no recipient, still carrying the fixed subject and the message as
                    // body.
                    intent.data = Uri.parse(if (recipient.contains("@")) "mailto:$recipient" else "mailto:")
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Dispatch via J.A.R.V.I.S.")
                    intent.putExtra(Intent.EXTRA_TEXT, message)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Pair(true, "Electronic mail dispatch formatted${if (recipient.isNotEmpty()) " for $recipient" else ""}, sir.")
                }

                else -> {
                    // Fallback generic communication dispatch via generic share chooser
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, message)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any other app name ends here. The recipient appears only in the chooser
                    // title and the reply, not in the Intent itself.
                    val chooser = Intent.createChooser(intent, "Send message to $recipient via:")
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                    Pair(true, "Comms dispatch routed to messaging subsystem for $recipient, sir.")
                }
            }
        } catch (e: Exception) {
            Pair(false, "Could not dispatch comms message: ${e.message}")
        }
    }

    /**
     * Voice call initiation via WhatsApp, falling back to the system dialer.
     */
    fun startAppCall(app: String, recipient: String, video: Boolean = false): Pair<Boolean, String> {
        val cleanApp = app.lowercase()
        return try {
            when {
                // The name is matched the same way as in sendAppMessage. Only this branch is
                // special, and every other app name goes to the system dialer.
                cleanApp.contains("whatsapp") || cleanApp == "wa" -> {
                    val cleanNumber = recipient.replace(Regex("[^0-9+]"), "")
                    if (cleanNumber.length >= 7) {
                        val dialNumber = if (cleanNumber.startsWith("+")) cleanNumber.removePrefix("+") else cleanNumber
                        // Uses the same number cleaning and link as sendAppMessage but without
                        // text. The link is opened in the pinned package; no call is placed by
                        // this code itself.
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=$dialNumber")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage("com.whatsapp")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        Pair(true, "Establishing WhatsApp audio link to +$dialNumber, sir.")
                    } else {
                        // Without a usable number the app is simply launched. If it has no
                        // launcher entry, the dialer is opened with the raw recipient.
                        val launchIntent = context.packageManager.getLaunchIntentForPackage("com.whatsapp")
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(launchIntent)
                            Pair(true, "WhatsApp comms active. Ready to call $recipient, sir.")
                        } else {
                            // openDialer's result, success or failure, is returned unchanged. It
                            // has its own try/catch, so it does not throw into this one.
                            openDialer(recipient)
                        }
                    }
                }
                else -> {
                    // Default to system phone call
                    openDialer(recipient)
                }
            }
        } catch (e: Exception) {
            Pair(false, "Could not initialize app call: ${e.message}")
        }
    }

    /**
     * Universal Share / File Sender Controller.
     * Automates searching for a file (by name or pattern) and shares it via target chat applications.
     */
    fun sendOrShareFile(query: String = "", appTarget: String = "", recipient: String = ""): Pair<Boolean, String> {
        return try {
            // Find target file
            val fileToShare = findFileToShare(query)
            if (fileToShare != null && fileToShare.exists()) {
                // The authority must equal the one declared for the FileProvider in the app
                // manifest. getUriForFile throws for a file outside the provider's configured
                // paths, which lands in the outer catch as a false result.
                val authority = "${context.packageName}.provider"
                val fileUri = FileProvider.getUriForFile(context, authority, fileToShare)
                val mimeType = getMimeType(fileToShare)

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = mimeType
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                if (recipient.isNotEmpty()) {
                    intent.putExtra(Intent.EXTRA_TEXT, "File from JARVIS for $recipient: ${fileToShare.name}")
                }
                // The read grant lets the receiving app open the content URI, which it could not
                // read otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Target app specifics
                val cleanTarget = appTarget.lowercase()
                // A recognised target pins the package. Any other value, including empty, leaves
                // the share open to every app that accepts the MIME type.
                when {
                    cleanTarget.contains("whatsapp") || cleanTarget == "wa" -> {
                        intent.setPackage("com.whatsapp")
                    }
                    cleanTarget.contains("telegram") || cleanTarget == "tg" -> {
                        intent.setPackage("org.telegram.messenger")
                    }
                    // Any name containing "mail" pins the mail package given here.
                    cleanTarget.contains("mail") || cleanTarget.contains("gmail") -> {
                        intent.setPackage("com.google.android.gm")
                    }
                }

                // The share is always shown through a chooser, even when a package is pinned.
                val chooser = Intent.createChooser(intent, "Transmitting ${fileToShare.name} via:")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)

                Pair(true, "Payload \"${fileToShare.name}\" prepared and dispatched via ${appTarget.ifEmpty { "secure share matrix" }}, sir.")
            } else {
                // Fallback to Storage Share picker if specific file matching fails
                val intent = Intent(Intent.ACTION_SEND)
                // With no file found, no EXTRA_STREAM is attached; the share carries only a line
                // of text naming the query, with a wildcard type.
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_TEXT, if (query.isNotEmpty()) "Transmitting $query" else "Transmitting file payload")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chooser = Intent.createChooser(intent, "Select transmission destination:")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
                Pair(true, "Universal file transmission uplink activated. Select recipient application, sir.")
            }
        } catch (e: Exception) {
            Pair(false, "Could not dispatch file: ${e.message}")
        }
    }

    /**
     * Returns the first file, in the fixed directory order, whose name matches the query.
     * Otherwise it returns the newest visible file of the first directory that has one. Each
     * directory is listed without recursing into subfolders.
     */
    private fun findFileToShare(query: String): File? {
        // Trimming and lowercasing make the match case-insensitive, so " Report " finds
        // "report_final.pdf".
        val cleanQuery = query.trim().lowercase()
        
        // Directories to scan
        val directories = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            context.getExternalFilesDir(null),
            context.filesDir,
            context.cacheDir
        ).filterNotNull().filter { it.exists() && it.canRead() }

        // Scan specific file if query provides names/extensions
        if (cleanQuery.isNotEmpty()) {
            // Directories are scanned in list order and the first hit returns, so public Downloads
            // outranks Pictures, Documents and the app's own folders. Within one directory
            // listFiles gives no guaranteed order, so which of several matches is returned is not
            // fixed.
            for (dir in directories) {
                val match = dir.listFiles()?.find { file ->
                    val name = file.name.lowercase()
                    // A query such as ".pdf" also matches by extension. Folders can't be shared.
                    file.isFile && (name.contains(cleanQuery) || (cleanQuery.startsWith(".") && name.endsWith(cleanQuery)))
                }
                // listFiles returns null for a directory it cannot list, which the safe call
                // treats as no match and moves on.
                if (match != null) return match
            }
        }
        
        // Fall back to the most recently modified visible file
        for (dir in directories) {
            // Picks the newest file by lastModified in this directory only, so a newer file in a
            // later directory is not considered. Names starting with "." are skipped here, though
            // not in the query match above.
            val latest = dir.listFiles()
                ?.filter { it.isFile && !it.name.startsWith(".") }
                ?.maxByOrNull { it.lastModified() }
            if (latest != null) return latest
        }
        
        // Reached when no scanned directory yields a matching file or a visible regular file.
        return null
    }

    private fun getMimeType(file: File): String {
        // The extension is the text after the last dot, lowercased, so "Scan.PDF" gives "pdf". A
        // name without a dot gives an empty extension.
        val extension = file.extension.lowercase()
        val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return type ?: when (extension) {
            "txt" -> "text/plain"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "apk" -> "application/vnd.android.package-archive"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            else -> "*/*"
        }
    }
}
