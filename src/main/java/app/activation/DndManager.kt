/*
 * Plays queued sound URIs one at a time, briefly lifting Do Not Disturb, unmuting streams and
 * raising volumes, then putting the user's settings back. enqueueSound puts a URI on a bounded
 * queue and hands the work to a single-thread executor, which saves the current audio and
 * notification state, maximizes volumes and starts asynchronous MediaPlayer preparation. Once
 * prepared, playback starts and a main-looper handler stops and releases the player shortly after
 * its duration, then posts onSoundFinished back to the executor. That call restores the saved
 * state, clears currentlyPlayingSound and pulls the next URI, so each save is paired with one
 * restore.
 */
package app.activation

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Context.AUDIO_SERVICE
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioAttributes.CONTENT_TYPE_MUSIC
import android.media.AudioAttributes.USAGE_ALARM
import android.media.AudioAttributes.USAGE_NOTIFICATION
import android.media.AudioManager
import android.media.AudioManager.STREAM_ALARM
import android.media.AudioManager.STREAM_NOTIFICATION
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import app.dialogs.ToastHelper
import com.quabero.androidclient.QuabeRoApplication
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DndManager {

    private val log: Logger = LoggerFactory.getLogger(DndManager::class.java)
    /**
     * Stays null until a save runs with notification policy access; restore skips a null value
     * instead of overwriting the user's filter.
     */
    private var savedInterruptionFilter: Int? = null
    private var savedPolicy: NotificationManager.Policy? = null
    /**
     * Overwritten on every save, whatever the permissions, so the default only matters if restore
     * runs before any save.
     */
    private var savedRingerMode: Int = AudioManager.RINGER_MODE_NORMAL
    /**
     * The three saved volumes are read after any unmuting in saveAudioValues, so a muted stream
     * stores its unmuted level and restore re-mutes it afterwards.
     */
    private var savedNotificationVolume: Int = 0
    private var savedRingerVolume: Int = 0
    private var savedMusicVolume: Int = 0

    /**
     * Set only when the policy permission check passes; otherwise they keep whatever an earlier
     * save left.
     */
    private var wasNotificationMuted: Boolean = false
    private var wasRingerMuted: Boolean = false
    private var wasMusicMuted: Boolean = false

    /**
     * Read and written only on the executor thread: processNextSound, onSoundFinished and every
     * callback's hand-off all run there, so no locking is used.
     */
    private var currentlyPlayingSound: Boolean = false

    /**
     * One worker thread serializes queue draining, saving and restoring, so two sounds never alter
     * the audio settings at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds at most 50 URIs; put in enqueueSound blocks the caller while the queue is full.
     */
    private val soundQueue = LinkedBlockingQueue<Uri>(50)


    private fun processNextSound() {
        try {
            // While a sound plays the next one stays queued; onSoundFinished calls here again for
            // it. An empty queue gives null, so a call whose sound was already played does nothing.
            if (currentlyPlayingSound) return
            // poll does not block and returns null when the queue is empty.
            val soundToPlay = soundQueue.poll()

            soundToPlay?.let {
                if (!currentlyPlayingSound) {
                    log.info("VODnDManager: currentlyPlayingSound = true")
                    currentlyPlayingSound = true
                    // Saving must come before maximizeVolumes, or the maximized volumes would be
                    // recorded and later "restored".
                    saveAudioValues()
                    maximizeVolumes()
                    // Returns as soon as preparation starts; the flag stays true until
                    // onSoundFinished runs for this sound.
                    playSound(it)
                } else {
                    log.info("VODnDManager: SKIPPED playing sound because we are already currentlyPlayingSound")
                }
            }
        } catch (e: InterruptedException) {
            // Interruption is ignored
        }
    }

    private fun playSound(soundUri: Uri) {
        try {
            log.info("VODnDManager: dndManagerPlayAudio")

            val context = QuabeRoApplication.getInstance().applicationContext

            // A new player per sound; it is released either by the delayed runnable or by the
            // error listener.
            val mp = MediaPlayer()
            mp.reset()
            // Tells the error listener whether the delayed stop exists yet. Before preparation
            // nothing else will release the player or finish the sound, so the listener must do
            // both itself.
            var prepared = false

            // Returning true marks the info event as handled; the handler only logs it.
            mp.setOnInfoListener { player, what, extra ->
                handleMediaInfo(player, what, extra)
                true
            }

            mp.setOnErrorListener { player, what, extra ->
                handleMediaError(player, what, extra)
                if (!prepared) {
                    player.release()
                    // Finishing goes through the executor so the flag and saved state are still
                    // touched on one thread only.
                    executor.execute { onSoundFinished() }
                }
                true
            }
            // A bad or unreadable URI throws here and lands in the catch below.
            mp.setDataSource(context, soundUri)

            log.info("VODnDManager: dndManagerPlayAudio: using setAudioAttributes")
            val modelName = Build.MODEL
            val mfgName = Build.MANUFACTURER
            log.info("VODnDManager: dndManagerPlayAudio: MFG:$mfgName MODEL:$modelName")

            // One manufacturer string routes the sound through the alarm stream and usage; every
            // other device uses the notification stream and usage.
            val streamType = if (mfgName == "OnePlus") { STREAM_ALARM } else { STREAM_NOTIFICATION }
            val audioUsage = if(mfgName == "OnePlus") { USAGE_ALARM } else { USAGE_NOTIFICATION }

            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .setUsage(audioUsage)
                    .setContentType(CONTENT_TYPE_MUSIC)
                    .build()
            )

            // The prepared callback can only arrive after prepareAsync below, so the flag is set
            // before any delayed stop is scheduled.
            mp.setOnPreparedListener { player ->
                prepared = true
                onSoundPrepared(mp, soundUri, context, player)
            }

            // Completion only logs; stopping, releasing and restoring are driven by the timer set
            // in onSoundPrepared.
            mp.setOnCompletionListener {
                onPlaybackCompleted(it)
            }

            // Preparation happens off this thread; the prepared or error listener continues the
            // flow.
            mp.prepareAsync()

        } catch (e: Exception) {
            log.info("VODnDManager: dndManagerPlayAudio: Exception while attempting play sound: $soundUri; $e")
            // Any setup failure ends this sound at once: settings are restored and the next queued
            // URI is tried.
            onSoundFinished()
        }
    }

    /**
     * In the only call shown, mp and player are the same instance passed in by the prepared
     * listener.
     */
    private fun onSoundPrepared(mp: MediaPlayer, soundUri: Uri, context: Context, player: MediaPlayer) {

        // Duration is in milliseconds and may be -1 when the player cannot determine it.
        val duration = mp.duration
        log.info("VODnDManager: dndManagerPlayAudio: ($soundUri) sound duration: $duration")

        log.info("VODnDManager: dndManagerPlayAudio: ($soundUri) mp.start()")

        player.start()

        // Posting to the main looper means the stop timer does not depend on the thread that
        // delivered the prepared callback.
        val handler = Handler(context.mainLooper)

        // Stop and release a little after the sound should have ended, then restore the audio settings
        val r: Runnable = object : Runnable {
            override fun run() {
                player.stop()
                player.release()
                executor.execute { onSoundFinished() }
            }
        }

        // Example: a 3200 ms sound is stopped and released 3700 ms after start() is called.
        handler.postDelayed(r, (duration + 500).toLong())
    }

    /**
     * Only logs the error codes; releasing the player and finishing are left to the listener in
     * playSound.
     */
    private fun handleMediaError(mp: MediaPlayer, what: Int, extra: Int) {
        val errorString = when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
            else -> "MEDIA_NOIDEA"
        }

        val extraString = when (extra) {
            MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_UNKNOWN"
            MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
            else -> "MEDIA_NOIDEA"
        }

        log.info("VODnDManager: dndManagerPlayAudio: ERROR: $errorString $extraString")
    }

    private fun handleMediaInfo(mp: MediaPlayer, what: Int, extra: Int) {
        val whatString = when (what) {
            MediaPlayer.MEDIA_INFO_UNKNOWN -> "MEDIA_INFO_UNKNOWN"
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> "MEDIA_INFO_VIDEO_RENDERING_START"
            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> "MEDIA_INFO_VIDEO_TRACK_LAGGING"
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> "MEDIA_INFO_BUFFERING_START"
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> "MEDIA_INFO_BUFFERING_END"
            else -> "MEDIA_NOIDEA"
        }

        val extraString = when (extra) {
            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> "MEDIA_INFO_BAD_INTERLEAVING"
            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> "MEDIA_INFO_NOT_SEEKABLE"
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> "MEDIA_INFO_METADATA_UPDATE"
            MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> "MEDIA_INFO_UNSUPPORTED_SUBTITLE"
            MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> "MEDIA_INFO_SUBTITLE_TIMED_OUT"
            else -> "MEDIA_NOIDEA"
        }

        log.info("VODnDManager: dndManagerPlayAudio: INFO: $whatString $extraString")
    }

    /**
     * No state change here, so a sound that ends early still keeps its settings until the timer
     * fires.
     */
    private fun onPlaybackCompleted(player: MediaPlayer) {
        log.info("VODnDManager: dndManagerPlayAudio: stopped ")
    }

    /**
     * The flag check makes a second finish for the same sound a no-op, so settings are not
     * restored twice.
     */
    private fun onSoundFinished() {
        if (currentlyPlayingSound) {
            restoreAudioValues()
            currentlyPlayingSound = false
            log.info("VODnDManager: currentlyPlayingSound = false")
            // Chains to the next queued URI, so one sound's end drives the whole queue until poll
            // returns null.
            processNextSound()
        }
    }

    /**
     * Undoes saveAudioValues in this order: volumes, re-mutes, ringer mode, then the interruption
     * filter and policy. Nothing is restored unless the permission check and policy access both
     * pass.
     */
    private fun restoreAudioValues() {
        log.info("VODnDManager: dndManagerRestoreAudioValues")

        val context = QuabeRoApplication.getInstance().applicationContext
        val am = context.getSystemService(AUDIO_SERVICE) as AudioManager
        val nmRest = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (PermissionHelper.hasPermissionGranted(Manifest.permission.ACCESS_NOTIFICATION_POLICY, Build.VERSION_CODES.M) &&
                nmRest.isNotificationPolicyAccessGranted) {

            am.setStreamVolume(STREAM_NOTIFICATION, savedNotificationVolume, 0)
            log.info("VODnDManager: userSetNotificationVolume RE-setting volume to $savedNotificationVolume")

            am.setStreamVolume(AudioManager.STREAM_RING, savedRingerVolume, 0)
            log.info("VODnDManager: userSetRingerVolume RE-setting volume to $savedRingerVolume")

            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0)
            log.info("VODnDManager: userSetMusicVolume RE-setting volume to $savedMusicVolume")

            // Muting comes after setStreamVolume so the stream is left silent but still remembers
            // its saved level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wasNotificationMuted) {
                am.adjustStreamVolume(
                        STREAM_NOTIFICATION,
                        AudioManager.ADJUST_MUTE,
                        0
                )
                log.info("VODnDManager: userSetNotification RE-Muting")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wasMusicMuted) {
                am.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE,
                        0
                )
                log.info("VODnDManager: userSetMusic RE-Muting")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wasRingerMuted) {
                am.adjustStreamVolume(
                        AudioManager.STREAM_RING,
                        AudioManager.ADJUST_MUTE,
                        0
                )
                log.info("VODnDManager: userSetRinger RE-Muting")
            }


            am.ringerMode = savedRingerMode
            log.info("VODnDManager: ringerMode RE-setting to $savedRingerMode")

            //Check to see if device has a version of Android that supports changing the notification settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (nm.isNotificationPolicyAccessGranted) {
                    try {
                        // Skipped when the save never captured a filter, such as when policy
                        // access was missing at save time.
                        savedInterruptionFilter?.let {
                            nm.setInterruptionFilter(it)
                        }
                        savedPolicy?.let {
                            nm.notificationPolicy = it
                        }
                    } catch (err: NullPointerException) {
                        val errStr = err.message
                        log.info("VODnDManager: Error attempting to rest the notification policy. $errStr")
                    }
                } else {
                    log.info("VODnDManager: isNotificationPolicyAccessGranted is FALSE while attempting to RESTORE DnD interruption filter.")
                }
            }
        }
    }

    /**
     * Records the user's Do Not Disturb filter and policy, then opens the filter to all and clears
     * priority categories. Next it notes and lifts each stream's mute and finally reads the stream
     * volumes. Example: a ringer muted at level 5 is unmuted here, saved as 5, then set back to 5
     * and muted again on restore.
     */
    private fun saveAudioValues() {
        log.info("VODnDManager: dndManagerSaveCurrentAudioValues")

        val context = QuabeRoApplication.getInstance().applicationContext
        val am = context.getSystemService(AUDIO_SERVICE) as AudioManager
        val nmSaveNoti: NotificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        //Check to see if device has a version of Android that supports changing the notification settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (nmSaveNoti.isNotificationPolicyAccessGranted) {
                // Captured before the filter is changed below; reversing these steps would save
                // the app's own settings.
                savedInterruptionFilter = nmSaveNoti.currentInterruptionFilter
                savedPolicy = nmSaveNoti.notificationPolicy
            }
        }

        //Change the notification settings to allow for the sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (nmSaveNoti.isNotificationPolicyAccessGranted) {
                nmSaveNoti.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                // The arguments are priority categories, call senders and message senders; zero
                // means no priority categories.
                val policy = NotificationManager.Policy(0, 0, 0)
                try {
                    nmSaveNoti.setNotificationPolicy(policy)
                } catch (e: NullPointerException) {
                    log.info("VODnDManager: failed to set the notification policy: " + e.localizedMessage)
                }
            } else {
                log.info("VODnDManager: isNotificationPolicyAccessGranted is FALSE while attempting to SAVE DnD interruption filter.")
            }
        }

        // Record the current ringer mode regardless of the notification policy permission
        savedRingerMode = am.ringerMode
        if (PermissionHelper.hasPermissionGranted(Manifest.permission.ACCESS_NOTIFICATION_POLICY, Build.VERSION_CODES.M) &&
                nmSaveNoti.isNotificationPolicyAccessGranted) {

            wasRingerMuted = am.isStreamMute(AudioManager.STREAM_RING)
            if (wasRingerMuted) {
                log.info("VODnDManager: userSetRinger Is Mute")
                am.adjustStreamVolume(
                        AudioManager.STREAM_RING,
                        AudioManager.ADJUST_UNMUTE,
                        0
                )
            } else {
                log.info("VODnDManager: userSetRinger Is NOT Mute")
            }
        }

        if (PermissionHelper.hasPermissionGranted(Manifest.permission.ACCESS_NOTIFICATION_POLICY, Build.VERSION_CODES.M) &&
                nmSaveNoti.isNotificationPolicyAccessGranted) {

            wasMusicMuted = am.isStreamMute(AudioManager.STREAM_MUSIC)
            if (wasMusicMuted) {
                log.info("VODnDManager: userSetMusic Is Mute")
                am.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_UNMUTE,
                        0
                )
            } else {
                log.info("VODnDManager: userSetMusic Is NOT Mute")
            }
        }

        if (PermissionHelper.hasPermissionGranted(Manifest.permission.ACCESS_NOTIFICATION_POLICY, Build.VERSION_CODES.M) &&
                nmSaveNoti.isNotificationPolicyAccessGranted) {

            wasNotificationMuted = am.isStreamMute(STREAM_NOTIFICATION)
            if (wasNotificationMuted) {
                log.info("VODnDManager: userSetNotification Is Mute")
                am.adjustStreamVolume(
                        STREAM_NOTIFICATION,
                        AudioManager.ADJUST_UNMUTE,
                        0
                )
            } else {
                log.info("VODnDManager: userSetNotificationIs NOT Mute")
            }
        }

        // Read after unmuting, so these are the audible levels that restore writes back.
        savedNotificationVolume = am.getStreamVolume(STREAM_NOTIFICATION)
        savedRingerVolume = am.getStreamVolume(AudioManager.STREAM_RING)
        savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)

        log.info("VODnDManager: Saving userSetNotificationVolume $savedNotificationVolume")
        log.info("VODnDManager: Saving userSetRingerVolume $savedRingerVolume")
        log.info("VODnDManager: Saving userSetMusicVolume $savedMusicVolume")
    }

    /**
     * Sets the ringer to normal and every stream to its own maximum, passing no flags so no volume
     * UI is shown. Without the permission check passing, the sound plays at the current volumes.
     */
    private fun maximizeVolumes() {
        val context = QuabeRoApplication.getInstance().applicationContext
        val nmMaxNoti = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (PermissionHelper.hasPermissionGranted(Manifest.permission.ACCESS_NOTIFICATION_POLICY, Build.VERSION_CODES.M) &&
                nmMaxNoti.isNotificationPolicyAccessGranted) {

            val amMaxVolume = context.getSystemService(AUDIO_SERVICE) as AudioManager

            amMaxVolume.ringerMode = AudioManager.RINGER_MODE_NORMAL
            amMaxVolume.setStreamVolume(STREAM_NOTIFICATION, amMaxVolume.getStreamMaxVolume(STREAM_NOTIFICATION), 0)
            amMaxVolume.setStreamVolume(AudioManager.STREAM_RING, amMaxVolume.getStreamMaxVolume(AudioManager.STREAM_RING), 0)
            amMaxVolume.setStreamVolume(AudioManager.STREAM_MUSIC, amMaxVolume.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        }
    }

    /**
     * Null URIs are ignored. Each call schedules one look at the queue; if put is interrupted,
     * that look finds the next sound or nothing.
     */
    fun enqueueSound(soundUri: Uri?) {
        // A null URI adds nothing and schedules nothing.
        soundUri?.let {
            try {
                soundQueue.put(it) // Add the URI to the queue, block if necessary
            } catch (e: InterruptedException) {
                // Interruption is ignored
            }
            executor.execute { this.runNextSound() }
        }
    }

    private fun runNextSound() {
        processNextSound()
    }

    /**
     * Opens the system screen where the user grants notification policy access, which the save,
     * maximize and restore steps all require.
     */
    fun openNotificationPolicySettings(context: Activity) {
        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        // resolveActivity is null when no activity on the device handles this settings action.
        intent.resolveActivity(context.packageManager)?.also {
            context.startActivity(intent)
        } ?: run { // get triggered when resolveActivity returns a null
            ToastHelper.makeToast(context, "Your device does not allow changes to your notification policies from 3rd party apps.", 0).show()
        }
    }
}
