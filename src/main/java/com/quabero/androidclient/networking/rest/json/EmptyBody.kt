/*
 * Declares a singleton whose Instance property returns that same object.
 */
package com.quabero.androidclient.networking.rest.json

object EmptyBody {
    val Instance: EmptyBody = this
}
