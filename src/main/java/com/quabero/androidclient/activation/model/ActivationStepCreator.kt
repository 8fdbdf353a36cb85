/*
 * Rebuilds an ActivationStep from JSON for Gson by reading the "name" string and dispatching on
 * the ActivationStep.Name constants. Steps that carry data parse their "userInfo" object into the
 * matching nested UserInfo type, while data-less steps return their singleton. A missing or
 * unrecognised name yields Welcome.
 */
package com.quabero.androidclient.activation.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import onboarding.NotifyOption
import java.lang.reflect.Type

class ActivationStepCreator : JsonDeserializer<ActivationStep> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ActivationStep {
        // A null or non-object element makes this cast throw instead of falling through to
        // Welcome.
        val activationStepJson = json as JsonObject
        // A missing "name" becomes "", which matches no constant and so lands in the else branch.
        val name = activationStepJson.get("name")?.asString ?: ""
        return when (name) {
            ActivationStep.Name.AccountCreation.name -> {
                // A fresh Gson with no custom adapters maps the "userInfo" fields by name onto the
                // data class.
                val info = Gson().fromJson(activationStepJson.get("userInfo"), ActivationStep.AccountCreation.UserInfo::class.java)
                ActivationStep.AccountCreation(info)
            }
            ActivationStep.Name.GetNotified.name -> {
                ActivationStep.GetNotified
            }
            ActivationStep.Name.ChooseNotificationType.name -> {
                ActivationStep.ChooseNotificationType
            }
            ActivationStep.Name.EnterPhoneNumber.name -> {
                val info = Gson().fromJson(activationStepJson.get("userInfo"), ActivationStep.EnterPhoneNumber.UserInfo::class.java)
                ActivationStep.EnterPhoneNumber(info)
            }
            ActivationStep.Name.VerifyPhoneNumber.name -> {
                val info = Gson().fromJson(activationStepJson.get("userInfo"), ActivationStep.VerifyPhoneNumber.UserInfo::class.java)
                ActivationStep.VerifyPhoneNumber(info)
            }
            ActivationStep.Name.NotificationSummary.name -> {
                val info = Gson().fromJson(activationStepJson.get("userInfo"), ActivationStep.NotificationSummary.UserInfo::class.java)
                ActivationStep.NotificationSummary(info)
            }
            ActivationStep.Name.AddContacts.name -> {
                ActivationStep.AddContacts
            }
            ActivationStep.Name.Finished.name -> {
                ActivationStep.Finished
            }
            ActivationStep.Name.StartedAgain.name -> {
                // The selection is read from the top level, not from a "userInfo" object.
                val selection = Gson().fromJson(activationStepJson.get("selection"), NotifyOption::class.java)
                ActivationStep.StartedAgain(selection)
            }
            else -> {
                // Welcome has no branch of its own, so {"name":"Welcome"}, {} and
                // {"name":"Unknown"} all produce Welcome.
                ActivationStep.Welcome
            }
        }
    }
}
