/*
 * Defines a fixed catalogue of searchable settings destinations and the code that opens each one.
 * Each entry in the private list pairs a launcher, which takes the current FragmentActivity and
 * starts an activity, with an icon provider returning a theme attribute id. It also holds a list
 * of extra search words, a label, and a ' > '-separated chain of parent labels that is empty for
 * top-level entries. The list is built once, in declaration order, when this file's top-level code
 * is first used, and getTabs hands that same list to every caller. Most launchers and every icon
 * are singleton objects implementing function types, so many entries share one launcher: picking a
 * nested item such as a sound setting opens the same screen as its parent entry. Launchers do
 * their work only when invoked, so anything they read, such as string resources or the signed-in
 * username, reflects the moment of the tap rather than the moment the list was built.
 */
package app.homesearch

import android.content.Intent

import androidx.fragment.app.FragmentActivity

import app.activity.NotificationStatus
import app.session.SocketManager
import app.settings.Feature
import app.settings.MenuFragment
import app.settings.NotificationSound

import com.quabero.androidclient.NotificationMenuActivity
import com.quabero.androidclient.NotificationSettingsActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.SupportMenuActivity
import com.quabero.androidclient.TermsAndLegalActivity
import com.quabero.androidclient.TimelineActivity
import com.quabero.androidclient.UserProfileActivity
import com.quabero.androidclient.VONightModeMenuActivity
import com.quabero.androidclient.VOPreferenceMenuActivity
import com.quabero.androidclient.QuabeRoApplication

//settings
private val tabs = arrayListOf<HomePageSearchEntry>(
        HomePageSearchEntry(timelineLauncher(), TimelineIcon, listOf(), "Org Timeline", ""),

        HomePageSearchEntry(profileLauncher(UserProfileActivity.profileTabKey), ProfileIcon, listOf("Phone", "Email", "Name", "Team"), "Your Profile", ""),
        HomePageSearchEntry(profileLauncher(UserProfileActivity.scheduleTabKey), ScheduleTabIcon, listOf("Calendar", "On-Call", "On Call", "oncall"), "Schedule", "Your Profile"),
        HomePageSearchEntry(profileLauncher(UserProfileActivity.policiesTabKey), PagingPolicyIcon, listOf("Notification", "Phone", "Push", "Text", "Email", "Notify", "Alert", "Primary", "Custom"), "Paging Policy", "Your Profile"),

        HomePageSearchEntry(nightModeLauncher(), NightModeIcon, listOf(), "Night Mode", ""),
        HomePageSearchEntry(nightModeLauncher(), NightModeSettingsIcon, listOf("Dark", "Black", "Night", "Screen"), "Night Mode Settings", "Night Mode"),
        HomePageSearchEntry(nightModeLauncher(), NightModeTimesIcon, listOf(), "Night Mode Times", "Night Mode"),

        HomePageSearchEntry(notificationMenuLauncher(), NotificationsIcon, listOf("Phone", "Push", "Text", "Email", "Notify", "Alert"), "Notifications", ""),

        HomePageSearchEntry(incidentSettingsLauncher(), IncidentNotificationsIcon, listOf(), "Incident Notifications", "Notifications"),
        HomePageSearchEntry(incidentSettingsLauncher(), IncidentSoundsIcon, listOf(), "Sounds (Incident Notifications)", "Notifications > Incident Notifications"),
        HomePageSearchEntry(incidentSettingsLauncher(), TriggeredIncidentsIcon, listOf(), "Triggered Incidents", "Notifications > Incident Notifications > Sounds"),
        HomePageSearchEntry(incidentSettingsLauncher(), ResolvedIncidentsIcon, listOf(), "Resolved Incidents", "Notifications > Incident Notifications > Sounds"),
        HomePageSearchEntry(incidentSettingsLauncher(), LockScreenIncidentIcon, listOf(), "Lock Screen Options (Incident Notifications)", "Notifications > Incident Notifications"),
        HomePageSearchEntry(incidentSettingsLauncher(), IncidentPreviewIcon, listOf(), "Include Incident Preview", "Notifications > Incident Notifications > Lock Screen Options"),
        HomePageSearchEntry(incidentSettingsLauncher(), AllowLockScreenIncidentIcon, listOf(), "Allow Lock Screen Quick Actions (Incident Notifications)", "Notifications > Incident Notifications > Lock Screen Options"),
        HomePageSearchEntry(incidentSettingsLauncher(), IncidentNotificationPreviewIcon, listOf(), "Notification Preview (Incident Notifications)", "Notifications > Incident Notifications"),
        HomePageSearchEntry(incidentSettingsLauncher(), PreviewIncidentNotificationsIcon, listOf(), "Preview Notificatons (Incident Notifications)", "Notifications > Incident Notifications > Notification Preview"),

        HomePageSearchEntry(scheduleSettingsLauncher(), ScheduleNotificationsIcon, listOf(), "Schedule Notifications", "Notifications"),
        HomePageSearchEntry(scheduleSettingsLauncher(), ScheduleSoundsIcon, listOf(), "Sounds (Schedule Notifications)", "Notifications > Schedule Notifications"),
        HomePageSearchEntry(scheduleSettingsLauncher(), NowOnCallIcon, listOf("On Call", "oncall"), "Now On-Call", "Notifications > Schedule Notifications > Sounds"),
        HomePageSearchEntry(scheduleSettingsLauncher(), NowOffCallIcon, listOf("Off Call", "offcall"), "Now Off-Call", "Notifications > Schedule Notifications > Sounds"),
        HomePageSearchEntry(scheduleSettingsLauncher(), ScheduleLockScreenIcon, listOf(), "Lock Screen Options (Schedule Notifications)", "Notifications > Schedule Notifications"),
        HomePageSearchEntry(scheduleSettingsLauncher(), IncludeCalendarPreviewIcon, listOf(), "Include Calendar Preview", "Notifications > Schedule Notifications > Lock Screen Options"),
        HomePageSearchEntry(scheduleSettingsLauncher(), ScheduleNotificationPreviewIcon, listOf(), "Notification Preview (Schedule Notifications)", "Notifications > Schedule Notifications"),
        HomePageSearchEntry(scheduleSettingsLauncher(), SchedulePreviewNotificationsIcon, listOf(), "Preview Notifications (Schedule Notifications)", "Notifications > Schedule Notifications > Notification Preview"),

        HomePageSearchEntry(mentionSettingsLauncher(), MentionNotificationsIcon, listOf(), "@ Mention Notifications", "Notifications"),
        HomePageSearchEntry(mentionSettingsLauncher(), MentionSoundsIcon, listOf(), "Sounds (@ Mention Notifications)", "Notifications > @ Mention Notifications"),
        HomePageSearchEntry(mentionSettingsLauncher(), MentionLockScreenIcon, listOf(), "Lock Screen Options (@ Mention Notifications)", "Notifications > @ Mention Notifications"),
        HomePageSearchEntry(mentionSettingsLauncher(), IncludeMessagePreviewIcon, listOf(), "Include Message Preview (@ Mention Notifications)", "Notifications > @ Mention Notifications > Lock Screen Options"),
        HomePageSearchEntry(mentionSettingsLauncher(), AllowLockScreenMentionIcon, listOf(), "Allow Lock Screen Quick Actions (@ Mention Notifications)", "Notifications > @ Mention Notifications > Lock Screen Options"),
        HomePageSearchEntry(mentionSettingsLauncher(), MentionPreviewIcon, listOf(), "Notification Preview (@ Mention Notifications)", "Notifications > @ Mention Notifications"),
        HomePageSearchEntry(mentionSettingsLauncher(), PreviewMentionNotificationsIcon, listOf(), "Preview Notifications (@ Mention Notifications)", "Notifications > @ Mention Notifications > Notification Preview"),

        HomePageSearchEntry(notificationMenuLauncher(), StopNotificationsLogoutIcon, listOf(), "Stop Notifications on Logout", "Notifications"),
        HomePageSearchEntry(notificationMenuLauncher(), ActionSuccessIcon, listOf(), "Action Successful Notifications", "Notifications"),
        HomePageSearchEntry(notificationMenuLauncher(), AddToContactsIcon, listOf(), "Add Pagerwell to Contacts", "Notifications"),

        HomePageSearchEntry(preferenceMenuLauncher(), PreferencesIcon, listOf(), "Preferences", ""),
        HomePageSearchEntry(preferenceMenuLauncher(), SecurityScreenIcon, listOf(), "Security Screen", "Preferences"),
        HomePageSearchEntry(preferenceMenuLauncher(), ResolvedIncidentsLoadIcon, listOf(), "Resolved Incidents Load", "Preferences"),

        HomePageSearchEntry(supportMenuLauncher(), ContactSupportIcon, listOf("Help"), "Contact Support", ""),
        HomePageSearchEntry(supportMenuLauncher(), VersionIcon, listOf(), "Version", "Contact Support"),
        HomePageSearchEntry(supportMenuLauncher(), CheckUpdatesIcon, listOf(), "Check for Updates", "Contact Support"),
        HomePageSearchEntry(supportMenuLauncher(), StatusPageIcon, listOf(), "Pagerwell Status Page", "Contact Support"),
        HomePageSearchEntry(supportMenuLauncher(), DocumentationIcon, listOf("Knowledge Base", "How To"), "Documentation", "Contact Support"),
        HomePageSearchEntry(supportMenuLauncher(), CreateSupportTicketIcon, listOf("Email", "Support", "Ticket"), "Create Support Ticket", "Contact Support"),
        HomePageSearchEntry(supportMenuLauncher(), CallSupportIcon, listOf("Phone", "Support"), "Call Support", "Contact Support"),


        HomePageSearchEntry(termsLauncher(), TermsAndLegalIcon, listOf(), "Terms of Service & Legal", ""),
        HomePageSearchEntry(termsLauncher(), TermsOfServiceIcon, listOf(), "Terms of Service", "Terms of Service & Legal"),
        HomePageSearchEntry(termsLauncher(), OpenSourceAttributionIcon, listOf(), "Open Source Attribution", "Terms of Service & Legal"),
        HomePageSearchEntry(termsLauncher(), PrivacyPolicyIcon, listOf(), "Privacy Policy", "Terms of Service & Legal")
)

/**
 * Returns the shared list itself, not a copy, so a caller that adds, removes or reorders entries
 * changes what every later caller sees. Entry order is the declaration order above, grouped by
 * destination screen.
 */
fun getTabs(): ArrayList<HomePageSearchEntry> {
    return tabs
}

/**
 * Hands back the single shared TimelineOpener; it captures no state, so every entry using it
 * behaves identically.
 */
fun timelineLauncher(): (FragmentActivity) -> Unit {
    return TimelineOpener
}


/**
 * Starts the timeline screen, reusing an instance already in the target task instead of stacking a
 * new copy on top of it.
 */
object TimelineOpener: (FragmentActivity) -> Unit {

    override fun invoke(context: FragmentActivity) {
        val intent = Intent(context, TimelineActivity::class.java)
        // CLEAR_TOP finishes any activities sitting above an existing TimelineActivity in the
        // target task, so that instance comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Paired with CLEAR_TOP, SINGLE_TOP makes the surviving instance receive the intent
        // through onNewIntent; without it, a standard-mode activity would be finished and
        // recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // NEW_TASK sends the launch to the task matching the activity's affinity, bringing that
        // task forward if it already exists, rather than simply pushing onto the caller's back
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/**
 * Unlike the other launcher factories, builds a fresh lambda on every call, capturing
 * selectedTabKey. The list calls it once each for the profile, schedule and policies tabs, so
 * those three entries open UserProfileActivity on different tabs.
 */
fun profileLauncher(selectedTabKey: String): (FragmentActivity) -> Unit {
    return { context: FragmentActivity ->
        run {
            // The intent is built from the activity itself, which is also the context that starts
            // it below.
            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra(UserProfileActivity.selectedTabKey, selectedTabKey)
            // The username is read when the lambda runs, not when the list is built. A null
            // username becomes an empty string, so this extra is always present as a String.
            intent.putExtra(UserProfileActivity.userIdKey, SocketManager.getInstance().newLogoutRequest().username ?: "")
            context.startActivity(intent)
        }
    }
}

/**
 * Returns the shared NightModeMenuOpener, used alike by all three night mode entries.
 */
fun nightModeLauncher(): (FragmentActivity) -> Unit {
    return NightModeMenuOpener
}

/**
 * Opens the night mode menu for a result under MenuFragment.requestCode, so the outcome comes back
 * to the launching activity's onActivityResult with that code.
 */
object NightModeMenuOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        // Intent(Context, Class) takes only the package name from the context, so building it from
        // the application instance resolves the same component as the activity would. Starting it
        // from the activity means no NEW_TASK flag is needed.
        val intent = Intent(QuabeRoApplication.getInstance(), VONightModeMenuActivity::class.java)
        context.startActivityForResult(intent, MenuFragment.requestCode)
    }
}

/**
 * Shared by the top-level Notifications entry and by the logout, action-success and contacts
 * entries, so all four open the same menu.
 */
fun notificationMenuLauncher(): (FragmentActivity) -> Unit {
    return NotificationMenuOpener
}

/**
 * Starts the notification menu as an ordinary launch with no result requested, unlike the night
 * mode and support openers.
 */
object NotificationMenuOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        val intent = Intent(QuabeRoApplication.getInstance(), NotificationMenuActivity::class.java)
        context.startActivity(intent)
    }
}

/**
 * Shared by every incident-notification entry, including the nested sound, lock-screen and preview
 * items. The entry's own label is never passed, so all of them land on the same settings screen.
 */
fun incidentSettingsLauncher(): (FragmentActivity) -> Unit {
    return IncidentSettingsOpener
}

/**
 * Configures the generic NotificationSettingsActivity for incidents by packing titles, sound
 * choices and preview settings into one bundle.
 */
object IncidentSettingsOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        // Both lists are created anew on each invocation, so this singleton opener keeps no
        // mutable state between taps.
        val settings: ArrayList<NotificationStatus> = arrayListOf()
        val sounds: ArrayList<NotificationSound> = arrayListOf()
        // Triggered first, then resolved, which is the order handed to createArguments and matches
        // the order of the two incident sound entries in the list.
        sounds.add(NotificationSound.TRIGGERED)
        sounds.add(NotificationSound.RESOLVE)

        val intent = Intent(context, NotificationSettingsActivity::class.java)

        // Every string is looked up from the activity at tap time, so it follows the current
        // locale and configuration. previewType selects the incident variant of
        // Feature.PNPreviewType, and naming the later arguments keeps these same-typed String
        // parameters from being swapped by position.
        val bundle = NotificationSettingsActivity.createArguments(context.getString(R.string.ns_incident_title), settings, sounds, context.getString(R.string.ns_incident_preview_title),
                context.getString(R.string.ns_incident_preview_subtitle), previewType = Feature.PNPreviewType.INCIDENT,
                previewListHeader = context.getString(R.string.notification_settings_incident_header),
                notificationInfoHeader = context.getString(R.string.ns_incident_info_title), notificationInfo = context.getString(R.string.ns_incident_info_subtitle))
        // The bundle travels as a single extra under NotificationSettingsActivity.bundleKey, the
        // key that activity defines for it.
        intent.putExtra(NotificationSettingsActivity.bundleKey, bundle)
        context.startActivity(intent)
    }
}

/**
 * Shared by every schedule-notification entry, including the nested on-call and off-call sound
 * items.
 */
fun scheduleSettingsLauncher(): (FragmentActivity) -> Unit {
    return ScheduleSettingsOpener
}

/**
 * Follows the same flow as IncidentSettingsOpener, but with schedule strings, the SCHEDULE preview
 * type and the on-call and off-call sounds.
 */
object ScheduleSettingsOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        val settings: ArrayList<NotificationStatus> = arrayListOf()
        val sounds: ArrayList<NotificationSound> = arrayListOf()
        // On-call first, then off-call, matching the order of the Now On-Call and Now Off-Call
        // entries in the list.
        sounds.add(NotificationSound.ON_CALL)
        sounds.add(NotificationSound.OFF_CALL)

        val intent = Intent(context, NotificationSettingsActivity::class.java)

        // Like the incident opener, resolves every string from the activity at launch and passes
        // the schedule-specific header and info texts by name.
        val bundle = NotificationSettingsActivity.createArguments(context.getString(R.string.ns_schedule_title), settings, sounds, context.getString(R.string.ns_schedule_preview_title),
                context.getString(R.string.ns_schedule_preview_subtitle), previewType = Feature.PNPreviewType.SCHEDULE,
                previewListHeader = context.getString(R.string.notification_settings_schedule_header),
                notificationInfoHeader = context.getString(R.string.ns_schedule_info_title), notificationInfo = context.getString(R.string.ns_schedule_info_subtitle))
        intent.putExtra(NotificationSettingsActivity.bundleKey, bundle)
        context.startActivity(intent)
    }
}

/**
 * Shared by every @ mention entry, including the nested lock-screen and preview items.
 */
fun mentionSettingsLauncher(): (FragmentActivity) -> Unit {
    return MentionSettingsOpener
}

/**
 * Follows the same flow as the other notification-settings openers, configured for chat mentions
 * with a single sound.
 */
object MentionSettingsOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        val settings: ArrayList<NotificationStatus> = arrayListOf()
        val sounds: ArrayList<NotificationSound> = arrayListOf()
        // Only MENTIONS is added, so the screen receives a one-element sound list, where the
        // incident and schedule openers pass two.
        sounds.add(NotificationSound.MENTIONS)

        val intent = Intent(context, NotificationSettingsActivity::class.java)

        // Uses the CHAT preview type and the chat title and header strings, together with a
        // mention-specific info header.
        val bundle = NotificationSettingsActivity.createArguments(context.getString(R.string.ns_chat_title), settings, sounds, context.getString(R.string.ns_chat_preview_title),
                context.getString(R.string.ns_chat_preview_subtitle), previewType = Feature.PNPreviewType.CHAT, previewListHeader = context.getString(R.string.notification_settings_chat_header),
                notificationInfoHeader = context.getString(R.string.ns_mention_info_title), notificationInfo = context.getString(R.string.ns_chat_preview_subtitle))
        intent.putExtra(NotificationSettingsActivity.bundleKey, bundle)
        context.startActivity(intent)
    }
}

/**
 * Shared by the Preferences entry and its two child entries.
 */
fun preferenceMenuLauncher(): (FragmentActivity) -> Unit {
    return PreferenceMenuOpener
}

/**
 * Plain launch of the preference menu with no result requested; building the intent from the
 * application instance works because only its package name is used.
 */
object PreferenceMenuOpener: (FragmentActivity) -> Unit  {
    override fun invoke(context: FragmentActivity) {
        val intent = Intent(QuabeRoApplication.getInstance(), VOPreferenceMenuActivity::class.java)
        context.startActivity(intent)
    }
}

/**
 * Shared by Contact Support and each of its child entries, from Version down to Call Support.
 */
fun supportMenuLauncher(): (FragmentActivity) -> Unit {
    return SupportMenuOpener
}

/**
 * Opens the support menu for a result, using the same MenuFragment.requestCode as
 * NightModeMenuOpener, so both results arrive at the launching activity under that one code.
 */
object SupportMenuOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        val intent = Intent(QuabeRoApplication.getInstance(), SupportMenuActivity::class.java)
        context.startActivityForResult(intent, MenuFragment.requestCode)
    }
}

/**
 * Shared by the legal entry and its three children.
 */
fun termsLauncher(): (FragmentActivity) -> Unit {
    return TermsOpener
}

/**
 * Plain launch of the terms and legal screen, with no result requested.
 */
object TermsOpener: (FragmentActivity) -> Unit {
    override fun invoke(context: FragmentActivity) {
        val intent = Intent(QuabeRoApplication.getInstance(), TermsAndLegalActivity::class.java)
        context.startActivity(intent)
    }
}

/**
 * Returns a theme attribute id rather than a drawable id, so whatever shows the entry has to
 * resolve it through the current theme to get the actual icon.
 */
object TimelineIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.timelineIcon
    }
}

/**
 * The three Your Profile entries each have their own object, but all of them return accountIcon,
 * so changing one entry's icon means editing only its object.
 */
object ProfileIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.accountIcon
    }
}

/**
 * Returns the same attribute as ProfileIcon.
 */
object ScheduleTabIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.accountIcon
    }
}

object PagingPolicyIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.accountIcon
    }
}

/**
 * Every icon object from here through AddToContactsIcon returns notificationsIcon, so all
 * notification entries, nested ones included, share one icon.
 */
object NotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncidentNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncidentSoundsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object TriggeredIncidentsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ResolvedIncidentsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object LockScreenIncidentIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncidentPreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object AllowLockScreenIncidentIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncidentNotificationPreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object PreviewIncidentNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ScheduleNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ScheduleSoundsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

/**
 * Used by the Now On-Call entry; it returns the same attribute as NowOffCallIcon below.
 */
object NowOnCallIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object NowOffCallIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ScheduleLockScreenIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncludeCalendarPreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ScheduleNotificationPreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object SchedulePreviewNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object MentionNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object MentionSoundsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object MentionLockScreenIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object IncludeMessagePreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object AllowLockScreenMentionIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object MentionPreviewIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object PreviewMentionNotificationsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

/**
 * Used by the logout entry, which opens the notification menu rather than a notification settings
 * screen.
 */
object StopNotificationsLogoutIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object ActionSuccessIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

object AddToContactsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.notificationsIcon
    }
}

/**
 * The three night mode icons all return nightModeIcon.
 */
object NightModeIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.nightModeIcon
    }
}

object NightModeSettingsIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.nightModeIcon
    }
}

object NightModeTimesIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.nightModeIcon
    }
}

/**
 * Preferences and its two children share preferencesIcon.
 */
object PreferencesIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.preferencesIcon
    }
}

object SecurityScreenIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.preferencesIcon
    }
}

object ResolvedIncidentsLoadIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.preferencesIcon
    }
}

/**
 * The legal entry and its three children share termsAndLegalIcon. These objects are declared in a
 * different order from the list, which has no effect because entries refer to them by name.
 */
object TermsAndLegalIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.termsAndLegalIcon
    }
}

object TermsOfServiceIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.termsAndLegalIcon
    }
}

object PrivacyPolicyIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.termsAndLegalIcon
    }
}

object OpenSourceAttributionIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.termsAndLegalIcon
    }
}

/**
 * Contact Support and every support child share supportIcon.
 */
object ContactSupportIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

object DocumentationIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

object StatusPageIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

object CreateSupportTicketIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

object CheckUpdatesIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

object VersionIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}

/**
 * Last of the support icons, used by the Call Support entry.
 */
object CallSupportIcon: () -> Int {
    override fun invoke(): Int {
        return R.attr.supportIcon
    }
}
