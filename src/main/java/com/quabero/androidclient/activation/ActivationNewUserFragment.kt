/*
 * Shows the new-user step of activation. Creating the view stores the motion layout and, when the
 * host is an ActivationActivity, installs the toolbar as its action bar with an up arrow. onStart
 * then plays the transition to its end, and toolbar navigation clicks are handled as a back press.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R

class ActivationNewUserFragment : BaseCursorFragment() {

    /**
     * lateinit: onStart reads it, so onCreateView must run first or the access throws.
     */
    private lateinit var motionLayout: MotionLayout

    override fun onStart() {
        super.onStart()
        motionLayout.transitionToEnd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activation_new_user_fragment, container, false)
        motionLayout = rootView.findViewById(R.id.motionLayout)

        val toolbar = rootView.findViewById<Toolbar>(R.id.back_tool_bar)
        // If the host isn't an ActivationActivity, the toolbar is not made the action bar, but the
        // navigation click listener below is still attached.
        getActivationActivity()?.also {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onNavigateUpClicked(this) }
        return rootView
    }

    private fun getActivationActivity() = activity as? ActivationActivity

    companion object {
        /**
         * Up therefore acts exactly like back. Once the fragment is detached, activity is null and
         * the click does nothing.
         */
        private fun onNavigateUpClicked(fragment: ActivationNewUserFragment) {
            fragment.activity?.onBackPressed()
        }
    }
}
