/*
 * Drives account activation. It sends account and password creation requests through Retrofit and
 * turns each reply into an onSuccess or onError call, and it stores activation state in shared
 * preferences. The in-activation flag lives in the default preferences, while per-user tokens and
 * the serialized ActivationStep live in the file named by Feature.sharedPrefsName(). The step key
 * ends with FilterPrefs.prefsFileName, so saveActivationStep and loadActivationStep only find each
 * other's data while that value stays the same.
 */
package app.activation

import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.activation.model.ActivationStepCreator
import com.quabero.androidclient.networking.rest.AccountCreationPayload
import com.quabero.androidclient.networking.rest.AccountCreationResponse
import com.quabero.androidclient.networking.rest.ActivationService
import com.quabero.androidclient.networking.rest.PasswordPayload
import app.settings.Feature
import app.settings.FilterPrefs
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ActivationManager {

    var isInActivation : Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
                .getBoolean("KEY_IS_IN_ACTIVATION", false)
        set(newState) {
            // The inner apply only scopes the putBoolean call; the outer one is the editor's
            // apply, which writes the change in the background.
            PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
                .edit().apply {
                    putBoolean("KEY_IS_IN_ACTIVATION", newState)
                }
                .apply()
        }

    fun createAccount2(token: String,
                       accountPayload: AccountCreationPayload,
                       onError: (errorMessage: String?) -> Unit,
                       onSuccess: (accountCreationResponse: Response<AccountCreationResponse>) -> Unit){

        // enqueue returns at once, so callers get the outcome only through onSuccess or onError.
        RestClient.createRetrofit()
            .create(ActivationService::class.java)
            .createAccount(token, accountPayload)
            .enqueue(CreateAccountCallback(onError, onSuccess))
    }

    fun createPassword2(token: String,
                       passwordPayload: PasswordPayload,
                       onError: (errorMessage: String?) -> Unit,
                       onSuccess: (accountCreationResponse: Response<AccountCreationResponse>) -> Unit){
        RestClient.createRetrofit()
            .create(ActivationService::class.java)
            .createPassword(token, passwordPayload)
            .enqueue(CreatePasswordCallback(onError, onSuccess))
    }

    /**
     * Any 2xx response goes to onSuccess whole; every other outcome is reduced to a nullable error
     * message for onError.
     */
    private class CreateAccountCallback(
        private val onError: (errorMessage: String?) -> Unit,
        private val onSuccess: (accountCreationResponse: Response<AccountCreationResponse>) -> Unit
    ):Callback<AccountCreationResponse>{
        override fun onResponse(call: Call<AccountCreationResponse>, response: Response<AccountCreationResponse>) {
            if (response.isSuccessful) {
                onSuccess(response)
            } else {
                // The message comes from the body's error field if present, else from the "error"
                // key of the JSON error body; a body that is not valid JSON or lacks that key
                // gives null.
                val errorMessage = response.body()?.error ?: try {
                    JSONObject(response.errorBody()?.string()).getString("error")
                } catch (e: JSONException) {
                    null
                }

                onError(errorMessage)
            }
        }

        /**
         * Transport failures reach onError with the throwable's message, which may be null.
         */
        override fun onFailure(call: Call<AccountCreationResponse>, t: Throwable) {
            onError(t.message)
        }
    }

    private class CreatePasswordCallback(
        private val onError: (errorMessage: String?) -> Unit,
        private val onSuccess: (accountCreationResponse: Response<AccountCreationResponse>) -> Unit
    ): Callback<AccountCreationResponse> {
        /**
         * Same handling as CreateAccountCallback, for the password request.
         */
        override fun onResponse(call: Call<AccountCreationResponse>, response: Response<AccountCreationResponse>) {
            if (response.isSuccessful) {
                onSuccess(response)
            } else {
                val errorMessage = response.body()?.error ?: try {
                    JSONObject(response.errorBody()?.string()).getString("error")
                } catch (e: JSONException) {
                    null
                }

                onError(errorMessage)
            }
        }

        override fun onFailure(call: Call<AccountCreationResponse>, t: Throwable) {
            onError(t.message)
        }
    }

    /**
     * Returns true only if token is in the set stored for this exact user ID; a user with nothing
     * stored gets an empty set and so false.
     */
    fun hasActivationToken(token: String, forUserID : String) : Boolean{
        val activationTokens = QuabeRoApplication.appContext
            .getSharedPreferences(Feature.sharedPrefsName(), 0)
            ?.getStringSet("PREF_KEY_ACTIVATION_TOKENS_$forUserID", setOf())
                ?: setOf()

        Log.d("ActivationManager", "match found for token -> ${activationTokens.contains(token)}")

        return activationTokens.contains(token)
    }

    fun saveActivationToken(userID : String, withToken : String){
        val prefs = QuabeRoApplication.appContext.getSharedPreferences(Feature.sharedPrefsName(), 0)

        // The stored set is copied before adding, since a set from getStringSet must not be
        // changed in place; adding a token already present leaves the set unchanged, e.g. {a} plus
        // a is still one token.
        val tokenSet = prefs?.getStringSet("PREF_KEY_ACTIVATION_TOKENS_$userID", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        tokenSet.add(withToken)

        prefs.edit().putStringSet("PREF_KEY_ACTIVATION_TOKENS_$userID", tokenSet).apply()
        Log.d("ActivationManager", "saved token to user -> ${tokenSet.size} tokens")
    }

    /**
     * Held only in memory, unlike isInActivation, so it is false again after the process restarts.
     */
    var activationInProgress = false

    fun saveActivationStep(state : ActivationStep) {
        // Written with a plain Gson, while loading registers ActivationStepCreator to read it back
        // as ActivationStep.
        val gson = Gson().toJson(state)
        QuabeRoApplication.appContext
            .getSharedPreferences(Feature.sharedPrefsName(), 0).edit().apply {
                putString("PREF_KEY_ACTIVATION_STATE_${FilterPrefs.prefsFileName}", gson)
            }.apply()

        Log.d("ActivationManager", "saved state -> $gson")
    }

    fun loadActivationStep() : ActivationStep {
        val gson = GsonBuilder().apply {
            registerTypeAdapter(ActivationStep::class.java, ActivationStepCreator())
        }.create()

        // With nothing stored, the JSON of ActivationStep.Welcome is used, so a first run parses
        // back to Welcome; Gson's null result for empty input also falls back to Welcome.
        val state =
            QuabeRoApplication.appContext
                .getSharedPreferences(Feature.sharedPrefsName(), 0)
                ?.getString("PREF_KEY_ACTIVATION_STATE_${FilterPrefs.prefsFileName}", gson.toJson(ActivationStep.Welcome)) ?: gson.toJson(ActivationStep.Welcome)

        Log.d("ActivationManager", "getting stored state -> $state")

        return gson.fromJson(state, ActivationStep::class.java) ?: ActivationStep.Welcome
    }
}
