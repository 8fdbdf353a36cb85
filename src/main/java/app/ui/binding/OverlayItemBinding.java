/*
 * Binds a Recipient to an overlay row layout. setVariable and model notifications set dirty bits
 * under a lock and request a rebind. executeBindings later takes those bits, reads the recipient
 * and pushes its handle, person name and key into three text views, and its team and status flags
 * into the visibility of two side layouts and an action button. The public constructor gets views
 * from mapBindings and hands them to the private one in the slot order the base constructor
 * expects. Setting the model through setVariable registers it as local field 0, so its
 * notifications reach onFieldChange.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quabero.androidclient.R;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.roster.Recipient;

public class OverlayItemBinding extends OverlayItemBindingBase {
    /**
     * Views without binding expressions are located by resource id and stored in the mapBindings
     * slot given here; 7, 8 and 9 must match the indices the private constructor reads for
     * dotLayout, overlayLayout and progressOverlay.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    // Bit 1: model changed, bit 2: full rebind requested.
    private long dirtyFlags = -1;

    static {
        viewIdMap.put(R.id.dotlayout, 7);
        viewIdMap.put(R.id.overlay, 8);
        viewIdMap.put(R.id.progress_overlay, 9);
    }

    public OverlayItemBinding(DataBindingComponent bindingComponent, View root) {
        // 10 is the number of view slots: the tagged views fill slots 0 to 6 and viewIdMap fills 7
        // to 9.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, null, viewIdMap));
    }

    @Override
    protected void executeBindings() {
        int leftVisibility;
        int rightVisibility;
        int contactsVisibility;
        boolean isTeam;
        long pendingFlags;
        synchronized (this) {
            // Copying and clearing the flags in one locked step means a setter running during this
            // pass sets fresh bits and schedules another pass instead of being lost.
            pendingFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Recipient recipient = this.model;
        boolean isStatusOn = false;
        String key = null;
        String personName = null;
        String handle = null;
        // Bits 1 and 2 both mean the model must be read again; with neither set, nothing below
        // touches the views.
        if ((pendingFlags & 3) != 0) {
            if (recipient != null) {
                key = recipient.getKey();
                handle = recipient.getHandle();
                isTeam = recipient.isTeam();
                personName = recipient.getPersonName();
                isStatusOn = recipient.isStatusOn();
            } else {
                // A null recipient leaves every text null and isStatusOn false, so only
                // rightLayout stays visible and the action button is gone.
                isTeam = false;
            }
            if ((pendingFlags & 3) != 0) {
                if (isTeam) {
                    pendingFlags |= 32;
                    pendingFlags |= 128;
                } else {
                    pendingFlags |= 16;
                    pendingFlags |= 64;
                }
            }
            if ((pendingFlags & 3) != 0) {
                if (isStatusOn) {
                    pendingFlags |= 8;
                } else {
                    pendingFlags |= 4;
                }
            }
            // 0 and 8 are View.VISIBLE and View.GONE: a team recipient shows leftLayout and hides
            // rightLayout, and any other recipient gets the reverse.
            leftVisibility = isTeam ? 0 : 8;
            rightVisibility = isTeam ? 8 : 0;
            // Example: isStatusOn false gives 8, so actionButton is gone.
            if (!isStatusOn) {
                contactsVisibility = 8;
            } else {
                contactsVisibility = 0;
            }
        } else {
            rightVisibility = 0;
            leftVisibility = 0;
            contactsVisibility = 0;
        }
        if ((pendingFlags & 3) != 0) {
            this.actionButton.setVisibility(contactsVisibility);
            TextViewBindingAdapter.setText(this.titleText, handle);
            TextViewBindingAdapter.setText(this.subtitleText, personName);
            TextViewBindingAdapter.setText(this.detailText, key);
            this.leftLayout.setVisibility(leftVisibility);
            this.rightLayout.setVisibility(rightVisibility);
        }
    }

    private OverlayItemBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        super(bindingComponent, root, 1, (RelativeLayout) views[7], (RelativeLayout) views[0], (ImageButton) views[4], (RelativeLayout) views[8], (TextView) views[6], (TextView) views[5], (ProgressBar) views[9], (TextView) views[2], (RelativeLayout) views[1], (RelativeLayout) views[3]);
        // Clears the layout tags that mapBindings used to find these views, now that the fields
        // hold them; setRootTag then ties this binding to the root view.
        this.contentLayout.setTag(null);
        this.actionButton.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.detailText.setTag(null);
        this.leftLayout.setTag(null);
        this.rightLayout.setTag(null);
        setRootTag(root);
        // Makes the first executeBindings pass fill every view.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the model registered in setVariable; no other field is observed.
        if (localFieldId != 0) {
            return false;
        }
        return onModelChanged((Recipient) object, fieldId);
    }

    private boolean onModelChanged(Recipient recipient, int fieldId) {
        // Only a change reported with field id 0, the whole object, marks the model dirty; a
        // single property change returns false and leaves the views as they are.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs: bit 2 alone already passes the check in executeBindings, so
            // earlier bits add nothing.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until a pass clears the flags, and again after each
            // setVariable or model notification.
            return this.dirtyFlags != 0;
        }
    }

    /**
     * Variable id 1 is the model: it is observed as local field 0 and a rebind is scheduled.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false, so the caller knows this layout has no such variable.
        if (variableId != 1) {
            return false;
        }
        // Registration comes first, so observation moves from the previous recipient to this one
        // before it is stored.
        updateRegistration(0, (Recipient) variable);
        this.model = (Recipient) variable;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        requestRebind();
        return true;
    }
}
