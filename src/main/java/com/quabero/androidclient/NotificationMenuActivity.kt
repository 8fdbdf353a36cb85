/*
 * Shows a settings screen that opens per-category notification settings, stores two boolean
 * toggles in default shared preferences, and flags missing notification permission. On creation it
 * also installs bundled notification sounds. A copied flag in preferences gates that work.
 * Write-storage permission is either already held or requested with code 10234. Then either the
 * direct path or the permission callback runs CopyAssetsTask, which copies assets into the public
 * notifications directory off the main thread and sets the flag.
 */
package com.quabero.androidclient

import android.Manifest
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.activation.PermissionHelper
import app.activation.QuabeRoContacts
import app.activity.NotificationStatus
import app.settings.Feature
import app.settings.NotificationSound
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class NotificationMenuActivity : VOBaseActivity() {

  /**
   * Copies each asset under "notifications" into the public notifications directory, skipping
   * names already present so existing files are never overwritten. A failure on one file is logged
   * and the loop continues; a failure listing the assets is logged as well.
   */
  private fun copyNotificationAssets() {
    val preferences = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
    try {
      val notificationDirectory =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS)
      // mkdir's result is not checked; if the directory is still missing, opening the output file
      // throws an IOException that the per-file catch logs.
      if (!notificationDirectory.exists()) {
        notificationDirectory.mkdir()
      }
      val assets = assets
      if (assets != null) {
        val files = assets.list("notifications")
        if (files != null) {
          for (filename: String? in files) {
            try {
              val input = assets.open("notifications/$filename")
              val newFile = File(notificationDirectory, filename)
              if (!newFile.exists()) {
                // If the output cannot be opened, the input is closed before rethrowing so the
                // asset stream is not left open; the catch below then logs that filename.
                val output: OutputStream =
                    try { FileOutputStream(newFile) } catch (e: IOException) { input.close(); throw e }
                copyStreams(input, output)
                input.close()
                output.flush()
                output.close()
                val uri = Uri.fromFile(newFile)
                // The scan broadcast asks the media scanner to index the new file so it can be
                // listed as a sound without waiting for a later rescan.
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                mediaScanIntent.data = uri
                sendBroadcast(mediaScanIntent)
                QuabeRoActivity.getLogger().debug("OK successfully copied asset file: $filename")
              } else {
                input.close()
              }
            } catch (e: IOException) {
              QuabeRoActivity.getLogger().error("Failed to copy asset file: $filename. " + e.message)
            }
          }
        }
      }
    } catch (e: IOException) {
      QuabeRoActivity.getLogger().error("Failed to get asset file list. " + e.message)
    }
    // The flag is set true whether or not any file was copied, so ensureSoundsInstalled does not
    // start another copy on later launches.
    val prefsEditor = preferences.edit()
    prefsEditor.putBoolean(Feature.soundsCopiedKey, true)
    prefsEditor.apply()
  }

  /**
   * use closes both streams when copying ends or throws, the output first since the nested blocks
   * unwind inner to outer.
   */
  private fun copyStreams(input: InputStream, output: OutputStream) {
    input.use { `in` ->
      output.use { out -> `in`.copyTo(out) }
    }
  }

  /**
   * Runs from onCreate, so the check repeats each time the activity is created until the copied
   * flag is true.
   */
  private fun ensureSoundsInstalled() {
    val preferences = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
    // The flag defaults to false when absent. Nothing runs once it is true; otherwise copying
    // starts when write permission is already held, and permission is requested when it is not.
    val soundsCopied = preferences.getBoolean(Feature.soundsCopiedKey, false)
    val permissionHelper = PermissionHelper
    val hasFilePermissions =
        permissionHelper.hasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    if (!soundsCopied && hasFilePermissions) {
      CopyAssetsTask().execute()
    } else if (!soundsCopied) {
      // When requestPermissionWithRationale returns false, both read and write storage permissions
      // are requested directly; both paths use code 10234, which onRequestPermissionsResult
      // matches to start the copy.
      if (!permissionHelper.requestPermissionWithRationale(
              this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              R.string.permission_explanation_install_vo_sounds,
              10234)) {
        permissionHelper.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            10234)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notification_menu)
    val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
    toolbar.title = getString(R.string.manage_notifications)
    setSupportActionBar(toolbar)
    val actionBar = supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)
    ensureSoundsInstalled()

    // Each category row builds the same argument bundle for NotificationSettingsActivity, varying
    // the strings, the sounds offered and the preview type; the status list is always passed
    // empty. This row offers the triggered and resolve sounds.
    findViewById<TextView>(R.id.incident_notification_tv).setOnClickListener {
      val statuses = ArrayList<NotificationStatus>()
      val sounds = ArrayList<NotificationSound>()
      sounds.add(NotificationSound.TRIGGERED)
      sounds.add(NotificationSound.RESOLVE)
      val intent = Intent(this@NotificationMenuActivity, NotificationSettingsActivity::class.java)
      val settings =
          NotificationSettingsActivity.createArguments(
              getString(R.string.ns_incident_title),
              statuses,
              sounds,
              getString(R.string.ns_incident_preview_title),
              getString(R.string.ns_incident_preview_subtitle),
              Feature.PNPreviewType.INCIDENT,
              getString(R.string.notification_settings_incident_header),
              getString(R.string.ns_incident_info_title),
              getString(R.string.ns_incident_info_subtitle))

      intent.putExtra(NotificationSettingsActivity.bundleKey, settings)
      startActivity(intent)
    }
    // The schedule row offers the on-call and off-call sounds with the schedule preview type.
    findViewById<TextView>(R.id.schedule_notification_tv).setOnClickListener {
      val statuses = ArrayList<NotificationStatus>()
      val sounds = ArrayList<NotificationSound>()
      sounds.add(NotificationSound.ON_CALL)
      sounds.add(NotificationSound.OFF_CALL)
      val intent = Intent(this@NotificationMenuActivity, NotificationSettingsActivity::class.java)
      val settings =
          NotificationSettingsActivity.createArguments(
              getString(R.string.ns_schedule_title),
              statuses,
              sounds,
              getString(R.string.ns_schedule_preview_title),
              getString(R.string.ns_schedule_preview_subtitle),
              Feature.PNPreviewType.SCHEDULE,
              getString(R.string.notification_settings_schedule_header),
              getString(R.string.ns_schedule_info_title),
              getString(R.string.ns_schedule_info_subtitle))

      intent.putExtra(NotificationSettingsActivity.bundleKey, settings)
      startActivity(intent)
    }
    // The chat row offers only the mention sound; its final argument is the chat preview subtitle
    // string.
    findViewById<TextView>(R.id.mention_notification_tv).setOnClickListener {
      val statuses = ArrayList<NotificationStatus>()
      val sounds = ArrayList<NotificationSound>()
      sounds.add(NotificationSound.MENTIONS)
      val intent = Intent(this@NotificationMenuActivity, NotificationSettingsActivity::class.java)
      val settings =
          NotificationSettingsActivity.createArguments(
              getString(R.string.ns_chat_title),
              statuses,
              sounds,
              getString(R.string.ns_chat_preview_title),
              getString(R.string.ns_chat_preview_subtitle),
              Feature.PNPreviewType.CHAT,
              getString(R.string.notification_settings_chat_header),
              getString(R.string.ns_mention_info_title),
              getString(R.string.ns_chat_preview_subtitle))

      intent.putExtra(NotificationSettingsActivity.bundleKey, settings)
      startActivity(intent)
    }

    val logoutSwitch = findViewById<Switch>(R.id.logout_switch)
    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // The logout toggle defaults to on when never saved, while the action-success toggle below
    // defaults to off.
    var savedPreference = preferences.getBoolean(Feature.logoutSwitchKey, true)
    logoutSwitch.isChecked = savedPreference
    // The listener is attached after isChecked is set, so loading the saved value does not write
    // it back; each user change is saved at once with apply.
    logoutSwitch.setOnCheckedChangeListener { _, isChecked ->
      val editor = preferences.edit()
      editor.putBoolean(Feature.logoutSwitchKey, isChecked)
      editor.apply()
    }

    val actionSuccessSwitch = findViewById<Switch>(R.id.action_success_switch)
    savedPreference = preferences.getBoolean(Feature.actionSuccessKey, false)
    actionSuccessSwitch.isChecked = savedPreference
    actionSuccessSwitch.setOnCheckedChangeListener { _, isChecked ->
      val editor = preferences.edit()
      editor.putBoolean(Feature.actionSuccessKey, isChecked)
      editor.apply()
    }

    findViewById<TextView>(R.id.advanced_tv).setOnClickListener {
      startActivity(
          Intent(QuabeRoApplication.appContext, AdvancedNotificationsActivity::class.java))
    }

    findViewById<TextView>(R.id.contact_tv).setOnClickListener {
      // ShowToastFunction is the callback that reports the contact outcome as a short toast.
      QuabeRoContacts.addOrUpdateContact(this, ShowToastFunction)
    }
  }

  /**
   * Declared inner so doInBackground can call copyNotificationAssets on this activity; the file
   * I/O then runs off the main thread.
   */
  private inner class CopyAssetsTask : AsyncTask<Void?, Void?, Void?>() {
    override fun doInBackground(vararg voids: Void?): Void? {
      copyNotificationAssets()
      return null
    }
  }

  /**
   * Returns true for every item, so all menu selections count as handled. The up button finishes
   * with RESULT_OK and extras naming the settings subscreen for the caller.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    when (item.itemId) {
      android.R.id.home -> {
        val result = Intent()
        result.putExtra(
            "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
            "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
        setResult(Activity.RESULT_OK, result)
        finish()
      }
    }

    return true
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {
    when (requestCode) {
      10234 -> {
        // Only the first grant result is checked; an empty array, as when the request is
        // interrupted, starts no copy.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          CopyAssetsTask().execute()
        }
      }
      else -> {
        // For other request codes, the first permission is recorded as requested before the base
        // class handles the result.
        if (permissions.isNotEmpty()) PermissionHelper.markPermissionRequested(permissions[0])
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      }
    }
  }

  /**
   * The notification-permission banner is rechecked on each resume, so it hides after the user
   * grants permission in system settings and returns.
   */
  override fun onResume() {
    super.onResume()
    val requestPermissionTV = findViewById<TextView>(R.id.notifications_off_tv)
    // Below TIRAMISU (API 33) there is no runtime notification permission, so the banner is always
    // hidden there.
    if (PermissionHelper
            .hasPermissionGranted(POST_NOTIFICATIONS, TIRAMISU) ||
        Build.VERSION.SDK_INT < TIRAMISU) {
      requestPermissionTV.visibility = View.GONE
    } else {
      requestPermissionTV.visibility = View.VISIBLE
      requestPermissionTV.setOnClickListener {
        // Tapping opens this app's details page in system settings, built from a package: URI with
        // the app's own package name.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
      }
    }
  }
}
