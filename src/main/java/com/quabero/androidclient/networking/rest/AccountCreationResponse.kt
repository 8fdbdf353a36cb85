package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

/**
 * This model holds the response of the account creation request
 * [result] result of the account creation process
 * [msg] message associated with the response
 * [error] error associated with the response
 * [returnTo] the return to in case unauthorized
 * [message] message in case of error
 */
data class AccountCreationResponse(@field:Expose val result: String, @field:Expose val msg: String?, @field:Expose val error: String?,
                                   @field:Expose val returnTo: String?, @field:Expose val message: String?, @field:Expose val username: String?)
