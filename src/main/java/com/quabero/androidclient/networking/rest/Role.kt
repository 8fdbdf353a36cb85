/*
 * Maps each role to the lowercase string the server uses.
 */
package com.quabero.androidclient.networking.rest

enum class Role(val type: String) {
    TeamAdmin("team_admin"), AlertAdmin("alert_admin"), Admin("admin"), User("user")
}
