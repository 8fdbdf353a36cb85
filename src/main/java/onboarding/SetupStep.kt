package onboarding

import com.quabero.androidclient.R

/**
 * Steps of the onboarding flow. fragmentId is the destination of the step in the activation
 * navigation graph; LOGIN and SSO are not graph destinations (ActivationActivity starts the login
 * screen for them), so they carry 0. Creating an account and setting the first password share one
 * screen.
 */
enum class SetupStep(val fragmentId: Int) {
    LOGIN(0),
    SSO(0),
    NEW_USER(R.id.activationNewUserFragment),
    CREATE_ACCOUNT(R.id.activationCreateAccountFragment),
    SET_PASSWORD(R.id.activationCreateAccountFragment),
    GET_NOTIFIED(R.id.activationGetNotifiedFragment),
    SELECT_NOTIFICATIONS(R.id.activationSelectNotificationsFragment),
    SETUP_PHONE(R.id.activationSetupPhoneFragment),
    VERIFY_PHONE(R.id.activationVerifyPhoneFragment),
    NOTIFICATION_SUMMARY(R.id.activationNotificationSummaryFragment),
    ADD_VO_CONTACT(R.id.activationAddVoContactFragment),
    SETUP_COMPLETE(R.id.activationSetupCompleteFragment),
    STARTED_AGAIN(R.id.activationStartAgainFragment)
}
