/*
 * Shows a static preview picture of how a push notification of one type will look, based on two
 * per-type switches in the default shared preferences. newInstance stores the
 * Feature.PNPreviewType in the arguments bundle. onCreateView reads it back, picks the header text
 * by type, then picks one of three images for that type from the switch states. Nothing is cached,
 * so each new view rereads the preferences.
 */
package app.teams

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.settings.Feature
import com.quabero.androidclient.R

class NotificationPreviewFragment : BaseCursorFragment() {
    companion object {
        /**
         * Bundle key under which newInstance stores the preview type and onCreateView looks it up;
         * both go through getPreviewTypeKey so they always use the same key.
         */
        private val previewTypeKey = "com.quabero.androidclient.fragments.NotificationPreviewFragment.PREVIEW_TYPE"
        fun getPreviewTypeKey() = previewTypeKey

        fun newInstance(previewType: Feature.PNPreviewType): NotificationPreviewFragment {
            val fragment = NotificationPreviewFragment()
            val args = Bundle()
            args.putSerializable(getPreviewTypeKey(), previewType)
            return fragment.apply { arguments = args }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_notification_preview, container, false)
        val previewImage = rootView.findViewById<ImageView>(R.id.preview_image)
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // The non-null cast means the fragment must have been built through newInstance; with no
        // arguments, or no value under the key, this cast throws.
        val previewType = (arguments?.getSerializable(getPreviewTypeKey()) as Feature.PNPreviewType)
        // Both switches default to true, so a type with no stored settings shows the quick-actions
        // picture.
        val quickActionsEnabled = pref.getBoolean(Feature.preferenceKey(previewType, Feature.PreviewPreference.QUICK_ACTIONS_ENABLED), true)
        val previewEnabled = pref.getBoolean(Feature.preferenceKey(previewType, Feature.PreviewPreference.PREVIEW_ENABLED), true)

        val previewHeader = rootView.findViewById<TextView>(R.id.notification_preview_header_text)
        when (previewType) {
            Feature.PNPreviewType.INCIDENT -> previewHeader.text = getString(R.string.ns_preview_header_incident)
            Feature.PNPreviewType.SCHEDULE -> previewHeader.text = getString(R.string.ns_preview_header_schedule)
            Feature.PNPreviewType.CHAT -> previewHeader.text = getString(R.string.ns_preview_header_chat)
        }
        when {
            quickActionsEnabled && previewEnabled -> {
                when (previewType) {
                    Feature.PNPreviewType.INCIDENT -> previewImage.setImageResource(R.drawable.notification_incident_quick_actions)
                    Feature.PNPreviewType.SCHEDULE -> previewImage.setImageResource(R.drawable.notification_schedule_quick_actions)
                    Feature.PNPreviewType.CHAT -> previewImage.setImageResource(R.drawable.notification_chat_quick_actions)
                }
            }
            previewEnabled -> {
                when (previewType) {
                    Feature.PNPreviewType.INCIDENT -> previewImage.setImageResource(R.drawable.notification_incident)
                    Feature.PNPreviewType.SCHEDULE -> previewImage.setImageResource(R.drawable.notification_schedule)
                    Feature.PNPreviewType.CHAT -> previewImage.setImageResource(R.drawable.notification_chat)
                }
            }
            else -> {
                when (previewType) {
                    Feature.PNPreviewType.INCIDENT -> previewImage.setImageResource(R.drawable.notification_incident_blackbox)
                    Feature.PNPreviewType.SCHEDULE -> previewImage.setImageResource(R.drawable.notification_schedule_blackbox)
                    Feature.PNPreviewType.CHAT -> previewImage.setImageResource(R.drawable.notification_chat_blackbox)
                }
            }
        }

        return rootView
    }
}
