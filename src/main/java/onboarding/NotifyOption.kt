package onboarding

/**
 * The way a new user chooses to be notified during onboarding. The name is stored in the saved
 * activation state and read back with valueOf, so the constant names must not change.
 */
enum class NotifyOption {
    /** Push notification, followed by a phone call. */
    OptionOneNotificationCall,

    /** Text message, followed by a phone call. */
    OptionTwoTextCall,

    /** No phone set up; notifications only. */
    OptionThreeSkip
}
