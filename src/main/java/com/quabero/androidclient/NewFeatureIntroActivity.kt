/*
 * Shows a four-slide swipeable introduction with a row of dot indicators and one button that skips
 * or finishes it. onCreate builds the dots from slideLayouts, attaches SlidePagerAdapter to the
 * ViewPager and registers a page listener. That listener recolours the dots, sets a title for each
 * slide and restyles the button on the last slide. The button stores a seen marker in the default
 * shared preferences through markSeen, which shouldShowIntro later reads. Back presses are
 * ignored.
 */
package com.quabero.androidclient

import app.activation.TeamUserRequests
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.common.IncidentUiHelper
import org.slf4j.LoggerFactory
import settings.PreferenceKeys

class NewFeatureIntroActivity: VOBaseActivity(), View.OnClickListener {
    private var viewPager: ViewPager? = null
    private var dotsLayout: LinearLayout? = null
    /**
     * One TextView per slide, built by addDots, indexed by pager position.
     */
    private var dots: Array<TextView?>? = null
    private var isAdmin: Boolean = false

    private lateinit var titleTv: TextView
    private var skipButton: Button? = null

    /**
     * Array order is page order, and its size drives the adapter count, the number of dots and the
     * last-page check; onPageSelected sets titles only for positions 0 to 3, so a new slide also
     * needs a title branch there.
     */
    private val slideLayouts = intArrayOf(
        R.layout.new_feature_slide_1,
        R.layout.new_feature_slide_2,
        R.layout.new_feature_slide_3,
        R.layout.new_feature_slide_4
    )

    /**
     * Removes existing children first so a repeated call does not duplicate dots; every dot except
     * index 0 starts in the inactive colour.
     */
    private fun addDots() {
        if (dotsLayout == null) {
            return
        }
        val count = slideLayouts.size
        dotsLayout!!.removeAllViews()
        dots = arrayOfNulls<TextView>(count)
        for (i in 0..dots!!.size - 1) {
            dots!![i] = TextView(this)
            dots!![i]?.text = Html.fromHtml("&#8226;")
            dots!![i]?.textSize = 35f
            if (i != 0)
                dots!![i]?.setTextColor(resources.getColor(R.color.dot_inactive))
            dotsLayout!!.addView(dots!![i])
        }

    }

    private fun skipIntro() {
        NewFeatureIntroActivity.markSeen()
        this.finish()
    }
    private fun bindClickListener(resId:Int) {
        val btn = findViewById<View>(resId) as Button
        btn.setOnClickListener(this)
    }

    /**
     * Returns early when either index is outside dots; with equal indexes, as in onCreate's (0,
     * 0), the inactive colour is set first and then the active one, so that dot ends up active.
     */
    private fun updateDotColors(oldPosition:Int, newPosition:Int) {
        if (dots == null) {
            return
        }
        if (dots!!.size <= oldPosition || dots!!.size <= newPosition) {
            return
        }
        dots!![oldPosition]?.setTextColor(resources.getColor(R.color.dot_inactive))
        dots!![newPosition]?.setTextColor(resources.getColor(R.color.dot_active))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_skip -> {
                skipIntro()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_feature_intro)

        titleTv = findViewById(R.id.title_tv)
        skipButton = findViewById(R.id.btn_skip)

        isAdmin = this.intent.getBooleanExtra("com.quabero.androidclient.NewFeatureIntroActivity.NEW_FEATURE_INTRO_IS_ADMIN", false)

        viewPager = findViewById<View>(R.id.view_pager) as ViewPager
        dotsLayout = findViewById<View>(R.id.layoutDots) as LinearLayout

        bindClickListener(R.id.btn_skip)

        addDots()
        // The listener is not called for the page shown at start, so dot 0 is coloured active
        // here.
        updateDotColors(0, 0)

        viewPager!!.adapter = SlidePagerAdapter()
        viewPager!!.addOnPageChangeListener(pageChangeListener)
    }

    private var pageChangeListener = object : ViewPager.OnPageChangeListener {
        // The previously selected page, starting at 0 to match the first page, so its dot can be
        // reset when another page is selected.
        private var lastPosition = 0
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            updateDotColors(lastPosition, position)

            // With four layouts, only position 3 counts as last.
            val isLast = position == slideLayouts.size -1
            if (position == 0)
                titleTv.text = "New Home Screen"
            else if (position == 1)
                titleTv.text = "Incidents At A Glance"
            else if (position == 2)
                titleTv.text = "On-Call Schedule"
            else if (position == 3)
                titleTv.text = "Need the Timeline?"

            // On the last page the button reads Done and gets the blue style; both labels go
            // through onClick to skipIntro, so finishing and skipping record the same marker.
            skipButton?.text = if (isLast) {
                IncidentUiHelper.getStringOrDefault(this@NewFeatureIntroActivity, R.string.done, "Done")
            }
            else {
                IncidentUiHelper.getStringOrDefault(this@NewFeatureIntroActivity, R.string.skip, "Skip")
            }

            skipButton?.setTextColor(if (isLast) resources.getColor(R.color.blueMain) else resources.getColor(R.color.grayMain))
            skipButton?.background = if (isLast) ContextCompat.getDrawable(this@NewFeatureIntroActivity, R.drawable.pill_blue_border) else ContextCompat.getDrawable(this@NewFeatureIntroActivity, R.drawable.chip_policy_step_entry_webhook_shape)

            lastPosition = position
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        log.debug("onNewIntent(): intent = " + intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        log.debug("onPause()")
    }

    override fun onResume() {
        super.onResume()
        log.debug("onResume()_0: intent = " + intent)
    }

    override fun onStart() {
        log.debug("onStart()")
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        log.debug("onStop()")
    }

    /**
     * Returning without calling super keeps the back key from closing the intro.
     */
    override public fun onBackPressed() {
        return
    }

    inner class SlidePagerAdapter : PagerAdapter() {
        private val inflater: LayoutInflater

        /**
         * Works because instantiateItem returns the inflated view itself as the page key, which
         * isViewFromObject compares by identity.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        init {
            this.inflater = this@NewFeatureIntroActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int {
            return this@NewFeatureIntroActivity.slideLayouts.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated with attachToRoot false and added to the container explicitly, since the
            // pager adapter must add the view itself.
            val v = this.inflater.inflate(this@NewFeatureIntroActivity.slideLayouts[position], container, false)
            container.addView(v)
            return v
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }


    companion object {
        private val log = LoggerFactory.getLogger (NewFeatureIntroActivity::class.java)

        /**
         * Stakeholders never see the intro; for anyone else a value never stored reads as 0, so
         * the intro shows until markSeen has run.
         */
        fun shouldShowIntro(): Boolean {
            if (TeamUserRequests.isStakeholder()) {
                return false
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getInstance())
            val introSeen = prefs.getLong(PreferenceKeys.newFeatureIntroSeenKey(), 0)
            return introSeen < 5
        }

        // Storing 5 marks the intro as seen; shouldShowIntro() shows it for anything below 5.
        fun markSeen() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getInstance()).edit()
            prefs.putLong(PreferenceKeys.newFeatureIntroSeenKey(), 5)
            prefs.apply()
        }
    }
}
