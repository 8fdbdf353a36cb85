/*
 * Holds the accounts of linkable services; when built without arguments the list starts empty
 * rather than null.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField
import java.util.ArrayList

data class VOLinkedAccounts(
    @field:SerializedField
    var linkableServices: ArrayList<Account> = ArrayList()

)
