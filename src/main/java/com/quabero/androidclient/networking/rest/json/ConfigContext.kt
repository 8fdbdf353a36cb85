/*
 * Wraps the configured roles read from the JSON "roles" key, which start as an empty list.
 */
package com.quabero.androidclient.networking.rest.json

import java.util.ArrayList

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConfigContext {
    @SerializedName("roles")
    @Expose
    var roles: List<ConfigRole> = ArrayList()
}
