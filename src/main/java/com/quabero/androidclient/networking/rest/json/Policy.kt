/*
 * Describes one paging policy, with its time mask, name, slug, rank and ordered steps, as Gson
 * maps it to and from JSON. The companion builds fixed primary policies for activation choices.
 * Each one sets the same slug and name, plus a mask whose only set field is its type. Day flags,
 * allDay and times keep their defaults, and rank stays 0.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Policy {
    @Expose @SerializedName("policyTimeMask")
    var timeMask: PolicyTimeMask? = null
    @Expose @SerializedName("policyName")
    var name: String? = null
    @Expose @SerializedName("policySlug")
    var slug: String? = null
    @Expose @SerializedName("policySteps")
    var steps: Array<Step>? = null
    @Expose @SerializedName("policyRank")
    var rank: Int = 0

    companion object {
        /**
         * Two-step option. Step 1 sends a push with no user id, and step 2 sends a phone
         * notification to userId, each with a nextStepDelay of 5. A null userId is passed through
         * unchanged.
         */
        fun makeActivationOptionOne(userId: Int?): Policy {
            val policy = Policy()
            policy.slug = "primary-paging-policy"
            policy.name = "Primary Paging Policy"
            val mask = PolicyTimeMask()
            mask.timeMaskType = "primary"
            policy.timeMask = mask
            val step1 = Step()
            val step2 = Step()
            step1.nextStepDelay = 5
            step1.notifications = arrayListOf(Step.Notification("push"))
            step2.nextStepDelay = 5
            step2.notifications = arrayListOf(Step.Notification("phone", userId))
            policy.steps = arrayOf(step1, step2)
            return policy
        }

        /**
         * Same shape as option one, except step 1 sends an sms to userId instead of a push, so
         * both steps address the user.
         */
        fun makeActivationOptionTwo(userId: Int?): Policy {
            val policy = Policy()
            policy.slug = "primary-paging-policy"
            policy.name = "Primary Paging Policy"
            val mask = PolicyTimeMask()
            mask.timeMaskType = "primary"
            policy.timeMask = mask
            val step1 = Step()
            val step2 = Step()
            step1.nextStepDelay = 5
            step1.notifications = arrayListOf(Step.Notification("sms", userId))
            step2.nextStepDelay = 5
            step2.notifications = arrayListOf(Step.Notification("phone", userId))
            policy.steps = arrayOf(step1, step2)
            return policy
        }

        /**
         * Single-step variant with only the push notification and a delay of 5, so it needs no
         * user id.
         */
        fun makeActivationOptionSkip(): Policy {
            val policy = Policy()
            policy.slug = "primary-paging-policy"
            policy.name = "Primary Paging Policy"
            val mask = PolicyTimeMask()
            mask.timeMaskType = "primary"
            policy.timeMask = mask
            val step = Step()
            step.nextStepDelay = 5
            step.notifications = arrayListOf(Step.Notification("push"))
            policy.steps = arrayOf(step)
            return policy
        }
    }

    /**
     * Weekday flags map to short JSON keys, including thur, so renaming a property leaves the wire
     * format unchanged, but editing a key does not.
     */
    class PolicyTimeMask {
        @Expose @SerializedName("tue")
        var tue: Boolean = false
        @Expose @SerializedName("endAt")
        var endAt: String? = null
        @Expose @SerializedName("wed")
        var wed: Boolean = false
        @Expose @SerializedName("mon")
        var mon: Boolean = false
        @Expose @SerializedName("thur")
        var thur: Boolean = false
        @Expose @SerializedName("timeZone")
        var timeZone: String? = null
        @Expose @SerializedName("sat")
        var sat: Boolean = false
        @Expose @SerializedName("startAt")
        var startAt: String? = null
        @Expose @SerializedName("fri")
        var fri: Boolean = false
        @Expose @SerializedName("sun")
        var sun: Boolean = false
        @Expose @SerializedName("allDay")
        var allDay: Boolean = false
        @Expose @SerializedName("timeMaskType")
        var timeMaskType: String? = null
    }
}
