/*
 * Models each stage of an activation flow as a sealed hierarchy. Stages with no data are
 * singletons, and stages that carry user input hold a mutable UserInfo. Each subclass passes its
 * Name constant's text to the base `name`, which ActivationStepCreator reads back when rebuilding
 * a step from JSON. The base methods map any step to a SetupStep destination, extract the
 * notification choice and offer typed casts, so callers rarely need their own `is` checks.
 */
package com.quabero.androidclient.activation.model

import com.quabero.androidclient.networking.rest.json.ContactMethod
import onboarding.NotifyOption
import onboarding.SetupStep

sealed class ActivationStep(val name: String) {
    /**
     * Only the phone-entry and phone-verification steps carry a selection; every other step, and
     * any null reached through the safe-call chain, falls back to OptionOneNotificationCall.
     */
    fun getNotificationSelection(): NotifyOption {
        return when (this) {
            is EnterPhoneNumber -> {
                (this as? EnterPhoneNumber)?.userInfo?.selection ?: NotifyOption.OptionOneNotificationCall
            }
            is VerifyPhoneNumber -> {
                (this as? VerifyPhoneNumber)?.userInfo?.selection ?: NotifyOption.OptionOneNotificationCall
            }
            else -> {
                NotifyOption.OptionOneNotificationCall
            }
        }
    }

    fun navigationDestination(): SetupStep {
        // The `when` has no else and is exhaustive over the sealed subclasses, so a new subclass
        // will not compile until it is mapped here; Welcome and GetNotified share GET_NOTIFIED.
        return when (this) {
            is Welcome -> SetupStep.GET_NOTIFIED
            is GetNotified -> SetupStep.GET_NOTIFIED
            is AccountCreation -> SetupStep.CREATE_ACCOUNT
            is ChooseNotificationType -> SetupStep.SELECT_NOTIFICATIONS
            is EnterPhoneNumber -> SetupStep.SETUP_PHONE
            is VerifyPhoneNumber -> SetupStep.VERIFY_PHONE
            is NotificationSummary -> SetupStep.NOTIFICATION_SUMMARY
            is AddContacts -> SetupStep.ADD_VO_CONTACT
            is Finished -> SetupStep.SETUP_COMPLETE
            is StartedAgain -> SetupStep.STARTED_AGAIN
        }
    }

    fun shouldGoBackToStartAgain(): Boolean {
        return this is EnterPhoneNumber || this is VerifyPhoneNumber
    }

    /**
     * Each as* helper returns null for any other step instead of throwing.
     */
    fun asAccountCreation(): AccountCreation? {
        return this as? AccountCreation
    }

    fun asEnterPhoneNumber(): EnterPhoneNumber? {
        return this as? EnterPhoneNumber
    }

    fun asNotificationSummary(): NotificationSummary? {
        return this as? NotificationSummary
    }

    fun asStartedAgain(): StartedAgain? {
        return this as? StartedAgain
    }

    fun asVerifyPhone(): VerifyPhoneNumber? {
        return this as? VerifyPhoneNumber
    }

    fun greaterThanStartedLessThanFinished(): Boolean {
        // True for every step except Finished and Welcome, StartedAgain included.
        return !(this is Finished || this is Welcome)
    }

    /**
     * The constant names are the exact strings written to `name` and matched during
     * deserialization, so renaming one changes what stored JSON turns into.
     */
    enum class Name {
        Welcome, AccountCreation, GetNotified, ChooseNotificationType, EnterPhoneNumber,
        VerifyPhoneNumber, NotificationSummary, AddContacts, Finished, StartedAgain
    }

    object Welcome : ActivationStep(Name.Welcome.name)

    /**
     * All fields default to empty or true, so AccountCreation() can be built before anything is
     * known and then filled in place through the vars.
     */
    class AccountCreation(val userInfo: UserInfo = UserInfo()) : ActivationStep(Name.AccountCreation.name) {
        data class UserInfo(var token: String = "",
                            var username: String = "",
                            var firstName: String = "",
                            var lastName: String = "",
                            var isFullFlow: Boolean = true)
    }

    object GetNotified : ActivationStep(Name.GetNotified.name)

    object ChooseNotificationType : ActivationStep(Name.ChooseNotificationType.name)

    class EnterPhoneNumber(val userInfo: UserInfo = UserInfo()) : ActivationStep(Name.EnterPhoneNumber.name) {
        data class UserInfo(var selection: NotifyOption = NotifyOption.OptionOneNotificationCall, var phoneNumber: String = "")
    }

    /**
     * Unlike the phone-entry step, there is no default UserInfo here, so the caller must supply
     * both the contact method and the selection.
     */
    class VerifyPhoneNumber(val userInfo: UserInfo) : ActivationStep(Name.VerifyPhoneNumber.name) {
        data class UserInfo(var contactMethod: ContactMethod, var selection: NotifyOption)
    }

    class NotificationSummary(val userInfo: UserInfo) : ActivationStep(Name.NotificationSummary.name) {
        data class UserInfo(var phoneNumber: String, var selection: NotifyOption)
    }

    object AddContacts : ActivationStep(Name.AddContacts.name)

    object Finished : ActivationStep(Name.Finished.name)

    /**
     * Keeps only the selection as a top-level property with no UserInfo wrapper, and the
     * deserializer reads it from a top-level "selection" key to match.
     */
    class StartedAgain(var selection: NotifyOption) : ActivationStep(Name.StartedAgain.name)

}
