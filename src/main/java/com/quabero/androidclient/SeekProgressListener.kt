/*
 * Turns seek bar movement into an items-per-page value. Each change rounds the progress down to a
 * multiple of 25, shows it in a label kept above the thumb and remembers it. Releasing the thumb
 * saves that value and, if it went up, marks the activity for a refresh.
 */
package com.quabero.androidclient

import android.widget.SeekBar
import android.widget.TextView
import app.settings.FilterPrefs

class SeekProgressListener(
    private val seekBarProgressLabelTv: TextView,
    private val activity: VOPreferenceMenuActivity
) : SeekBar.OnSeekBarChangeListener {

    private var previousVisibleCount = 0

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        //Round down to a multiple of 25.  0, 25, 50, 75, 100
        val progressToViewMore = progress / 25 * 25
        previousVisibleCount = progressToViewMore

        // Progress 137 rounds to 125 and shows "125". Only a rounded value of 500 shows the "all"
        // string instead.
        if (progressToViewMore == 4 * 125) { //allowed items per page
            seekBarProgressLabelTv.text = activity.getString(R.string.all).trim()
        } else {
            seekBarProgressLabelTv.text = progressToViewMore.toString()
        }
        val textPosition = seekBar.thumb.bounds.centerX() - seekBarProgressLabelTv.textSize / 2
        seekBarProgressLabelTv.x = textPosition.toFloat()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val curItemsPerPage = FilterPrefs.getItemsPerPage(activity.applicationContext)

        FilterPrefs.setItemsPerPage(activity.applicationContext, previousVisibleCount)
        if (curItemsPerPage < previousVisibleCount) {
            activity.refreshPending = true
        }
    }
}
