package com.quabero.androidclient.networking.rest

/**
 * This model provides site username, first name, last name and name while sending a request payload
 * for account creation.
 */
 data class AccountCreationPayload(
                                  val username: String,
                                  val firstName: String,
                                  val lastName: String,
                                  val name: String,
                                  val githubCode: String = "",
                                  val password: String,
                                  val password_confirm: String)
