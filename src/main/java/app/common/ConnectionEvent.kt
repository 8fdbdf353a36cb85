/*
 * Lists the reasons a socket connection changes state as a sealed hierarchy. Each reason has a
 * fixed upper-case name, and login failures also carry an error.
 */
package app.common

import app.session.SocketManager

sealed class ConnectionEvent {

    /**
     * The when has no else branch, so a new subclass won't compile until it gets a name here.
     */
    fun stateName(): String = when (this) {
        is ConnectionEvent.Backgrounded -> "BACKGROUNDED"
        is ConnectionEvent.SocketDropped -> "SOCKET_DROPPED"
        is ConnectionEvent.PongFailure -> "PONG_FAILURE"
        is ConnectionEvent.Logout -> "LOGOUT"
        is ConnectionEvent.OrgSwitch -> "ORG_SWITCH"
        is ConnectionEvent.LoginFailure -> "LOGIN_FAILURE"
        is ConnectionEvent.MobileToWifi -> "MOBILE_TO_WIFI"
        is ConnectionEvent.WifiToMobile -> "WIFI_TO_MOBILE"
        is ConnectionEvent.MobileLost -> "MOBILE_LOST"
        is ConnectionEvent.WifiLost -> "WIFI_LOST"
        is ConnectionEvent.Unknown -> "UNKNOWN"
    }

    /**
     * Gives the login error's text for LoginFailure and "-" for every other event.
     */
    fun errorDetail(): String = if (this is LoginFailure) error.toString() else "-"

    /**
     * These are plain classes, not objects, so two instances of the same kind are never equal.
     */
    class Backgrounded: ConnectionEvent()
    class SocketDropped: ConnectionEvent()
    class PongFailure: ConnectionEvent()
    class Logout: ConnectionEvent()
    class OrgSwitch: ConnectionEvent()
    class LoginFailure(val error: SocketManager.LoginErrorType): ConnectionEvent()
    class MobileToWifi: ConnectionEvent()
    class WifiToMobile: ConnectionEvent()
    class MobileLost: ConnectionEvent()
    class WifiLost: ConnectionEvent()
    class Unknown: ConnectionEvent()
}
