/*
 * Builds a Toast whose view is the inflated ToastBinding layout with the given text. It is placed
 * across the bottom of the screen for the requested duration. The caller must call show on the
 * returned toast.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import binding.ToastBinding

class ToastHelper {

    companion object ToastFactory {
        @SuppressLint("InflateParams")
        fun makeToast(context: Context, string: CharSequence, duration: Int): Toast {
            val binding = ToastBinding.inflate(LayoutInflater.from(context))
            binding.messageView.text = string
            val toast = Toast(context)
            // FILL_HORIZONTAL with BOTTOM stretches the toast across the screen width at the
            // bottom edge, and zero offsets keep it flush.
            toast.setGravity(Gravity.FILL_HORIZONTAL or Gravity.BOTTOM, 0, 0)
            toast.duration = duration
            toast.view = binding.root
            return toast
        }
    }
}
