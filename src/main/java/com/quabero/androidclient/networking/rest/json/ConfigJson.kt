/*
 * Top-level config response that holds one ConfigContext under the JSON "context" key.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConfigJson {

    @SerializedName("context")
    @Expose
    var context = ConfigContext()

}
