/*
 * Adapts ToastHelper to a (Boolean, String) callback showing the message as a short toast,
 * ignoring the error flag.
 */
package com.quabero.androidclient

import android.widget.Toast
import app.dialogs.ToastHelper

internal object ShowToastFunction : (Boolean, String) -> Unit {

  override fun invoke(error: Boolean, message: String) {
    ToastHelper.makeToast(QuabeRoApplication.appContext, message, Toast.LENGTH_SHORT).show()
  }
}
