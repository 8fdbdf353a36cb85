/*
 * Shows a screen that lists third-party libraries and their license details in a ListView fed by
 * AttributionPresenter. onCreate inflates the layout, installs the toolbar as the action bar with
 * an up arrow, then asks buildAdapter for a ListAdapter and attaches it to the list. Every entry
 * is fixed in code, so adding or removing a library means editing buildAdapter. Pressing the up
 * arrow closes the screen and hands its caller a RESULT_OK intent that names a settings subscreen.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListAdapter
import android.widget.ListView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar

import attributionpresenter.Attribution
import attributionpresenter.AttributionPresenter
import attributionpresenter.License
import attributionpresenter.Library

class OpenSourceAttributionActivity : VOBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated first, because the toolbar and the list are looked up by id
        // from it in the steps below.
        setContentView(R.layout.activity_open_source_attribution)
        val toolbar: Toolbar = findViewById(R.id.title_toolbar)
        // The title comes from a string resource and is set on the Toolbar view itself before that
        // view becomes the action bar.
        toolbar.title = getString(R.string.open_source_attribution)
        setSupportActionBar(toolbar)
        // The action bar is read into a local and checked for null first, so the !! on the next
        // lines only ever runs on a value already checked.
        var actionBar: ActionBar? = null
        if (supportActionBar != null) {
            actionBar = supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // A new adapter is built each time onCreate runs, so recreating the activity also rebuilds
        // the whole attribution list.
        val adapter = buildAdapter()
        val list = findViewById<ListView>(R.id.open_source_list)
        list.adapter = adapter
    }

    /**
     * Only the home (up) item triggers an action, but true is returned for every item, so the
     * superclass handler is never consulted for anything selected here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The result intent carries no target component, only one string extra for the
            // activity that started this one for a result to read.
            val intent = Intent()
            intent.putExtra(
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS"
            )
            // The result has to be set before finish(), because the result is delivered when the
            // activity finishes, and a later call would not reach the caller.
            setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
        return true
    }

    /**
     * Builds the adapter in one builder chain with no state kept on the activity, and onCreate
     * attaches the returned adapter straight to the list.
     */
    private fun buildAdapter(): ListAdapter {
        // The activity itself is passed as the builder's Context.
        val builder = AttributionPresenter.Builder(this)
        // Twenty-two Attribution objects go to a here, each made by Attribution.Builder from a
        // display name and closed with c(). Every entry passes License.APACHE to b except Shimmer
        // Layout, which passes License.BSD_2. Logback skips the a call that every other entry
        // makes. After that, four predefined Library constants go to b, the row layout
        // open_source_license_item goes to d, and build() produces the presenter whose adapter
        // property is returned.
        return builder.a(
            Attribution.Builder("AttributionPresenter")
                .a("Copyright 2017 Jordan Ellis")
                .b(License.APACHE)
                .d("https://github.com/jellis/AttributionPresenter")
                .c(),

            Attribution.Builder("android-async-http")
                .a("Copyright (c) 2011-2015 Sam Porter <sam@porter.example>")
                .b(License.APACHE)
                .d("http://github.com/sporter/android-async-http/")
                .c(),

            Attribution.Builder("Apache Commons Lang")
                .a("Copyright (c) The Apache Software Foundation")
                .b(License.APACHE)
                .d("http://commons.apache.org/proper/commons-lang/")
                .c(),

            Attribution.Builder("AndroidSwipeLayout")
                .a("Copyright (c) 2014 Robin Hale")
                .b(License.APACHE)
                .d("http://github.com/rhale/AndroidSwipeLayout/")
                .c(),

            Attribution.Builder("BetterLinkMovementMethod")
                .a("Copyright (c) 2018 Dana Brooks")
                .b(License.APACHE)
                .d("https://github.com/dbrooks/Better-Link-Movement-Method")
                .c(),

            Attribution.Builder("Color Preference")
                .a("Copyright (C) 2016 Casey Moore")
                .b(License.APACHE)
                .d("https://github.com/cmoore/colorpreference")
                .c(),

            Attribution.Builder("nv-websocket-client")
                .a("Copyright (c) Authlete, Inc. & Neo Visionaries Inc.")
                .b(License.APACHE)
                .d("https://github.com/mquinn/nv-websocket-client")
                .c(),

            Attribution.Builder("CommonsWare EndlessAdapter")
                .a("Copyright (c) CommonsWare, LLC")
                .b(License.APACHE)
                .d("https://github.com/pgrant/Android-cwac-endless")
                .c(),

            Attribution.Builder("CommonsWare MergeAdapter")
                .a("Copyright (c) CommonsWare, LLC")
                .b(License.APACHE)
                .d("https://github.com/tparker/cwac-merge")
                .c(),

            Attribution.Builder("CommonsWare WakefulIntentService")
                .a("Copyright (c) CommonsWare, LLC")
                .b(License.APACHE)
                .d("https://github.com/tparker/cwac-wakeful")
                .c(),

            Attribution.Builder("Google Android Library")
                .a("Copyright (c) Google")
                .b(License.APACHE)
                .d("https://code.google.com/p/gcm/")
                .c(),

            Attribution.Builder("Gradle")
                .a("Copyright (c) Google")
                .b(License.APACHE)
                .d("https://github.com/gradle/gradle/")
                .c(),

            Attribution.Builder("FCM")
                .a("Copyright (c) Google")
                .b(License.APACHE)
                .d("https://developers.google.com/cloud-messaging/")
                .c(),

            Attribution.Builder("Esspresso Core")
                .a("Copyright (c) Google")
                .b(License.APACHE)
                .d("https://developer.android.com/training/testing/espresso/")
                .c(),

            Attribution.Builder("Joda-Time")
                .a("Copyright (c) 2001-2005 Riley Adams")
                .b(License.APACHE)
                .d("https://github.com/JodaOrg/joda-time")
                .c(),

            Attribution.Builder("Jackson Mapper")
                .a("Copyright (c) FasterXML, LLC")
                .b(License.APACHE)
                .d("https://github.com/FasterXML/jackson")
                .c(),

            Attribution.Builder("Kotlin-AgendaCalendarView")
                .a("Copyright 2017 Avery Cole")
                .b(License.APACHE)
                .d("https://github.com/avery-cole/Kotlin-AgendaCalendarView")
                .c(),

            Attribution.Builder("Glide")
                .a("Copyright 2014 Google, Inc. All rights reserved.")
                .b(License.APACHE)
                .d("https://github.com/bumptech/glide")
                .c(),

            Attribution.Builder("RxJava")
                .a("Copyright (c) 2016-present, RxJava Contributors.")
                .b(License.APACHE)
                .d("https://github.com/ReactiveX/RxJava")
                .c(),

            Attribution.Builder("Logback")
                .b(License.APACHE)
                .d("https://github.com/kbell/logback-android")
                .c(),

            Attribution.Builder("Shimmer Layout")
                .a("Copyright (c) Facebook, Inc. and its affiliates. All rights reserved.")
                .b(License.BSD_2)
                .d("https://github.com/facebook/shimmer-android")
                .c(),

            Attribution.Builder("Lottie")
                .a("Copyright (c) AirBnB, Inc. All rights reserved.")
                .b(License.APACHE)
                .d("https://github.com/airbnb/lottie-android")
                .c()
        )
                .b(
                    Library.RETROFIT,
                    Library.OK_HTTP,
                    Library.PICASSO,
                    Library.GSON
                )
                .d(R.layout.open_source_license_item)
                .build()
                .adapter
    }
}
