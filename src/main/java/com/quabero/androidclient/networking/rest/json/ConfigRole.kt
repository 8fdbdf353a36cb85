/*
 * One config role; with no @SerializedName, the JSON keys are simply "name" and "teamSlug".
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose

class ConfigRole {

    @Expose
    var name: String? = null
    @Expose
    var teamSlug: String? = null

}
