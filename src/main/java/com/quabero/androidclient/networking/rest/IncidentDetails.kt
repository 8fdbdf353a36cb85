/*
 * Wraps a JSON incidents array as a list of IncidentDetail.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import java.util.ArrayList

data class IncidentDetails (
        @field:Expose val incidents: ArrayList<IncidentDetail>
)
