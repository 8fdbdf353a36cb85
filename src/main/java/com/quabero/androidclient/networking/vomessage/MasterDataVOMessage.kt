/*
 * Jackson-mapped holder for a master data reply: a message, a version string, and two numeric
 * mobile version parts that stay 0 when absent.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class MasterDataVOMessage {

    @JsonProperty("MESSAGE")
    var MESSAGE: String? = null

    @JsonProperty("MOBILE_MAJOR_VERSION")
    var MOBILE_MAJOR_VERSION: Long = 0

    @JsonProperty("MOBILE_MINOR_VERSION")
    var MOBILE_MINOR_VERSION: Long = 0

    @JsonProperty("VERSION")
    var VERSION: String? = null
}
