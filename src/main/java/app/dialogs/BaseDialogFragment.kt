/*
 * Base for the app's dialogs. Both show overloads catch IllegalStateException, so a dialog that
 * cannot be shown is dropped rather than crashing the app. A tag already in use is not shown a
 * second time. Subclasses get the analytics object in onCreate.
 */
package app.dialogs

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.common.VOAnalytics

abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Set in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var analytics: VOAnalytics

    /**
     * Checks each back stack entry's name in order and returns true at the first match; an empty
     * stack gives false.
     */
    private fun hasFragmentWithTag(manager: FragmentManager, tag: String): Boolean {
        val fragmentCount = manager.backStackEntryCount
        var i = 0
        while (i < fragmentCount) {
            if (tag == manager.getBackStackEntryAt(i).getName()) {
                return true
            }
            i++
        }
        return false
    }

    public override fun show(manager: FragmentManager, tag: String?) {
        try {
            val preExistingFragment = manager.findFragmentByTag(tag)
            // An existing fragment with this tag means no second copy is added. If the tag also
            // names a back stack entry, flag 0 pops only the entries above it.
            if (preExistingFragment != null) {
                if (hasFragmentWithTag(manager, tag!!)) {
                    manager.popBackStack(tag, 0)
                }
            } else {
                super.show(manager, tag)
            }
        } catch (e: IllegalStateException) {
            // Dialog can't be shown in the current state; ignore
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        // The host activity's application must be a QuabeRoApplication for this cast to succeed.
        analytics = (activity?.getApplication() as QuabeRoApplication).getAnalytics()
    }

    /**
     * Returns the superclass's back stack id, or -1 if showing throws IllegalStateException.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        try {
            return super.show(transaction, tag)
        } catch (e: IllegalStateException) {
            // Don't kill the app if dialog can't be shown
        }

        return -1
    }
}
