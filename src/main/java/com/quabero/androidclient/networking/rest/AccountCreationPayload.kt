package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

/**
 * This model provides site username, first name, last name and name while sending a request payload
 * for account creation.
 */
 data class AccountCreationPayload(
                                  @field:Expose val username: String,
                                  @field:Expose val firstName: String,
                                  @field:Expose val lastName: String,
                                  @field:Expose val name: String,
                                  @field:Expose val githubCode: String = "",
                                  @field:Expose val password: String,
                                  @field:Expose val password_confirm: String)
