/*
 * Centres the label on the seek bar thumb once a layout pass has given the thumb its bounds, then
 * unregisters itself so later layouts leave the label alone.
 */
package com.quabero.androidclient

import android.view.ViewTreeObserver
import android.widget.SeekBar
import android.widget.TextView

class ThumbAlignListener(private val seekBarProgressLabelTv: TextView, private val seekBar: SeekBar) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val textPosition = seekBar.thumb.bounds.centerX() - seekBarProgressLabelTv.textSize / 2
        seekBarProgressLabelTv.x = textPosition.toFloat()

        seekBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
