/*
 * Hands each widget adapter request to a new WidgetRemoteViewsFactory built from the application
 * context and the requesting intent.
 */
package com.quabero.androidclient.widgets

import android.content.Intent
import android.widget.RemoteViewsService
import decorations.WidgetRemoteViewsFactory

/**
 * Remote views service for the widgets
 *
 */

class WidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetRemoteViewsFactory(this.applicationContext, intent)
    }

}
