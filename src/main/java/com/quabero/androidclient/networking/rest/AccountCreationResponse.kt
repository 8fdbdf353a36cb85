package com.quabero.androidclient.networking.rest

/**
 * This model holds the response of the account creation request
 * [result] result of the account creation process
 * [msg] message associated with the response
 * [error] error associated with the response
 * [returnTo] the return to in case unauthorized
 * [message] message in case of error
 */
data class AccountCreationResponse(val result: String, val msg: String?, val error: String?,
                                   val returnTo: String?, val message: String?, val username: String?)
