/*
 * Describes a company by ID, name and version. The comparator orders companies alphabetically by
 * name, ignoring case.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Comparator

class Company {

    @JsonProperty("COMPANY_ID")
    var COMPANY_ID: String = ""
    @JsonProperty("NAME")
    var NAME: String = ""
    @JsonProperty("VERSION")
    var VERSION: Int? = 0

    /**
     * Jackson needs this no-arg constructor to create the object before it fills the annotated
     * properties.
     */
    constructor() {}

    constructor(COMPANY_ID: String, NAME: String) {
        this.COMPANY_ID = COMPANY_ID
        this.NAME = NAME
        VERSION = 0
    }

    class CompanyNameComparator : Comparator<Company> {

        override fun compare(left: Company, right: Company): Int {
            return left.NAME.compareTo(right.NAME, ignoreCase = true)
        }
    }
}
