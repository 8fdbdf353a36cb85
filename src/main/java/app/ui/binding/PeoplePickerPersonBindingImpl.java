/*
 * Implements the people picker row binding with two-way selection: the checkbox shows the
 * recipient's selected state, and a listener writes user changes back through setSelected.
 * setModel and model notifications set dirty bits under a lock and request a rebind.
 * executeBindings then takes the bits and decides what to refresh: a change to property 2 updates
 * only the checkbox, while a new model or a whole-object change also refreshes texts and
 * visibilities. The constructor maps views into fields, clears their tags and calls invalidateAll,
 * whose bit also installs the checkbox listener on the first pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.quabero.androidclient.R;

import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.roster.Recipient;

public class PeoplePickerPersonBindingImpl extends PeoplePickerPersonBinding {
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Called by the listener installed in executeBindings when the checked state changes; with no
     * model set, the change is dropped.
     */
    private InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checkBoxChecked = PeoplePickerPersonBindingImpl.this.checkBox.isChecked();
            Recipient modelRecipient = PeoplePickerPersonBindingImpl.this.model;
            boolean hasModel = modelRecipient != null;
            if (hasModel) {
                modelRecipient.setSelected(checkBoxChecked);
            }
        }
    };
    // Bit 1: model changed, bit 2: model property 2 changed, bit 4: full rebind requested.
    private long dirtyFlags = -1;

    static {
        // Untagged views located by id go into these mapBindings slots, which the private
        // constructor reads by the same indices.
        viewIdMap.put(R.id.sectionLine, 14);
        viewIdMap.put(R.id.select_all_ic, 15);
        viewIdMap.put(R.id.dotlayout2, 16);
        viewIdMap.put(R.id.checkBox2, 17);
        viewIdMap.put(R.id.dotlayout, 18);
        viewIdMap.put(R.id.overlay, 19);
        viewIdMap.put(R.id.progress_overlay, 20);
    }

    public PeoplePickerPersonBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 21 slots: tagged views fill 0 to 13 and viewIdMap fills 14 to 20.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 21, null, viewIdMap));
    }

    @Override
    protected void executeBindings() {
        long pendingFlags;
        synchronized (this) {
            // Copying and clearing in one locked step means bits set during this pass schedule a
            // new pass rather than being lost.
            pendingFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Recipient recipient = this.model;
        boolean personSelected = false;
        int statusVisibility;
        String personName;
        int teamVisibility;
        int activeVisibility;
        int compactVisibility;
        int expandedVisibility;
        String handle;
        String namesText;
        String key;
        // Mask 7 means any change; mask 5 (bits 1 and 4) means the whole model must be read.
        // Example: a change to property 2 alone gives flags 2, so only the checkbox is refreshed
        // and no text or visibility is applied.
        if ((pendingFlags & 7) != 0) {
            if ((pendingFlags & 5) != 0) {
                Boolean isInactive;
                Boolean isActive;
                boolean isStatusOn;
                boolean isExpanded;
                boolean isTeam;
                if (recipient != null) {
                    isInactive = recipient.isInactive();
                    isActive = recipient.isActive();
                    handle = recipient.getHandle();
                    personName = recipient.getPersonName();
                    isStatusOn = recipient.isStatusOn();
                    key = recipient.getKey();
                    namesText = recipient.getNamesText();
                    isExpanded = recipient.isExpanded();
                    isTeam = recipient.isTeam();
                } else {
                    // With no recipient, every text is null and every flag counts as false.
                    isInactive = null;
                    isActive = null;
                    handle = null;
                    personName = null;
                    key = null;
                    namesText = null;
                    isStatusOn = false;
                    isExpanded = false;
                    isTeam = false;
                }
                if ((pendingFlags & 5) != 0) {
                    if (isStatusOn) {
                        pendingFlags |= 64;
                    } else {
                        pendingFlags |= 32;
                    }
                }
                if ((pendingFlags & 5) != 0) {
                    if (isExpanded) {
                        pendingFlags |= 256;
                    } else {
                        pendingFlags |= 128;
                    }
                }
                if ((pendingFlags & 5) != 0) {
                    if (isTeam) {
                        pendingFlags |= 1024;
                    } else {
                        pendingFlags |= 512;
                    }
                }
                // safeUnbox turns a null Boolean into false, so a recipient returning null from
                // isInactive or isActive hides the matching layout.
                boolean inactive = ViewDataBinding.safeUnbox(isInactive);
                boolean active = ViewDataBinding.safeUnbox(isActive);
                // 0 and 8 are View.VISIBLE and View.GONE; status drives both buttons, expanded
                // drives the email and phone texts, and team drives topLayout.
                statusVisibility = isStatusOn ? 0 : 8;
                expandedVisibility = isExpanded ? 0 : 8;
                teamVisibility = isTeam ? 0 : 8;
                if ((pendingFlags & 5) != 0) {
                    if (inactive) {
                        pendingFlags |= 4096;
                    } else {
                        pendingFlags |= 2048;
                    }
                }
                if ((pendingFlags & 5) != 0) {
                    if (active) {
                        pendingFlags |= 16;
                    } else {
                        pendingFlags |= 8;
                    }
                }
                // Example: isInactive true and isActive false show middleLayout and hide
                // bottomLayout.
                compactVisibility = inactive ? 0 : 8;
                activeVisibility = active ? 0 : 8;
            } else {
                handle = null;
                personName = null;
                key = null;
                namesText = null;
                compactVisibility = 0;
                activeVisibility = 0;
                statusVisibility = 0;
                expandedVisibility = 0;
                teamVisibility = 0;
            }
            // Read under mask 7, so a property 2 change refreshes the checkbox without re-reading
            // the rest; with no recipient the box is unchecked.
            if (recipient != null) {
                personSelected = recipient.isPersonSelected();
            }
        } else {
            handle = null;
            personName = null;
            key = null;
            namesText = null;
            statusVisibility = 0;
            expandedVisibility = 0;
            teamVisibility = 0;
            compactVisibility = 0;
            activeVisibility = 0;
        }
        if ((7 & pendingFlags) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.checkBox, personSelected);
        }
        // The inverse listener is attached only while bit 4 is set, which only invalidateAll sets,
        // so changing the model does not attach it again.
        if ((pendingFlags & 4) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, this.checkedListener);
        }
        // One value feeds pairs of views: handle goes to title and subtitle, namesText to email
        // and phone, personName to role and detail, and key to groupText.
        if ((pendingFlags & 5) != 0) {
            this.primaryButton.setVisibility(statusVisibility);
            this.secondaryButton.setVisibility(statusVisibility);
            TextViewBindingAdapter.setText(this.titleText, handle);
            TextViewBindingAdapter.setText(this.subtitleText, handle);
            TextViewBindingAdapter.setText(this.emailText, namesText);
            this.emailText.setVisibility(expandedVisibility);
            TextViewBindingAdapter.setText(this.phoneText, namesText);
            this.phoneText.setVisibility(expandedVisibility);
            TextViewBindingAdapter.setText(this.roleText, personName);
            TextViewBindingAdapter.setText(this.detailText, personName);
            TextViewBindingAdapter.setText(this.groupText, key);
            this.topLayout.setVisibility(teamVisibility);
            this.middleLayout.setVisibility(compactVisibility);
            this.bottomLayout.setVisibility(activeVisibility);
        }
    }

    private PeoplePickerPersonBindingImpl(DataBindingComponent bindingComponent, View root, Object[] views) {
        // Positions follow the base constructor's parameter order, and the indices must match the
        // tag numbers and viewIdMap entries.
        super(bindingComponent, root, 1, (CheckBox) views[10], (ImageView) views[17], (RelativeLayout) views[18], (RelativeLayout) views[16], (RelativeLayout) views[0], (ImageButton) views[9], (ImageButton) views[4], (RelativeLayout) views[19], (TextView) views[12], (TextView) views[6], (TextView) views[7], (TextView) views[13], (TextView) views[11], (TextView) views[5], (ProgressBar) views[20], (View) views[14], (ImageButton) views[15], (TextView) views[2], (RelativeLayout) views[1], (RelativeLayout) views[8], (RelativeLayout) views[3]);
        // Clears the layout tags mapBindings used to find these views; setRootTag then links the
        // binding to the root view.
        this.checkBox.setTag(null);
        this.contentLayout.setTag(null);
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.emailText.setTag(null);
        this.phoneText.setTag(null);
        this.roleText.setTag(null);
        this.detailText.setTag(null);
        this.groupText.setTag(null);
        this.topLayout.setTag(null);
        this.middleLayout.setTag(null);
        this.bottomLayout.setTag(null);
        setRootTag(root);
        // Sets bit 4, so the first pass fills every view and attaches the checkbox listener.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the model registered by setModel; nothing else is observed.
        if (localFieldId != 0) {
            return false;
        }
        return onModelChanged((Recipient) object, fieldId);
    }

    private boolean onModelChanged(Recipient recipient, int fieldId) {
        // Field id 0 is a whole-object change and sets bit 1. Property id 2 sets bit 2, which
        // refreshes only the checkbox. Any other id returns false and changes nothing.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 2) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
    }

    @Override
    public void setModel(Recipient model) {
        // Moves observation from the previous recipient to this one before storing it.
        updateRegistration(0, model);
        this.model = model;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        // Tells observers of this binding that variable 1, the model, changed, before the rebind
        // is requested.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs: bit 4 passes every mask in executeBindings, so pending bits
            // 1 and 2 are covered.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True until a pass clears the flags, and again after setModel or a model
            // notification.
            return this.dirtyFlags != 0;
        }
    }

    /**
     * Variable id 1 is the model, the id setModel announces.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Routes through setModel so that registration, property notification and rebind all
        // happen; other ids return false.
        if (variableId == 1) {
            setModel((Recipient) variable);
            return true;
        }
        return false;
    }
}
