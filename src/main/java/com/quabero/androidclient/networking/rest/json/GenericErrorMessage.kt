/*
 * Plain holder for an error result: an error code, a response code and a list of error strings,
 * all set and read through explicit methods. Both codes start at 0 and the list starts empty.
 */
package com.quabero.androidclient.networking.rest.json

import java.util.ArrayList

class GenericErrorMessage {

    private var errorCode: Int = 0
    private var responseCode: Int = 0
    private var errors = ArrayList<String>()


    fun setErrorCode(code: Int) {
        this.errorCode = code
    }

    fun getErrorCode(): Int {
        return errorCode
    }

    fun setResponseCode(code: Int) {
        responseCode = code
    }

    fun getResponseCode(): Int {
        return responseCode
    }

    fun getErrors(): ArrayList<String> {
        return errors
    }

    fun setErrors(errorList: ArrayList<String>) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes
        // show up through getErrors.
        errors = errorList
    }


}
