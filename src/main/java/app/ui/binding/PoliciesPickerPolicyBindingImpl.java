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
import app.roster.Assignee;

/**
 * Binds item_policies_picker_policy from an Assignee: a team row shows only its name in topLayout;
 * a policy row shows its name, its delay description and a checkbox bound both ways to the
 * policy's enabled state.
 */
public class PoliciesPickerPolicyBindingImpl extends PoliciesPickerPolicyBinding {
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Inverse binding: copies the checkbox state into the model through setEnabled. A user toggle
     * with no model set changes nothing.
     */
    private InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checkBoxChecked = PoliciesPickerPolicyBindingImpl.this.checkBox.isChecked();
            Assignee modelAssignee = PoliciesPickerPolicyBindingImpl.this.model;
            if (modelAssignee != null) {
                modelAssignee.setEnabled(checkBoxChecked);
            }
        }
    };
    // Bit 1: model changed, bit 2: model property 2 (enabled) changed, bit 4: full rebind requested.
    private long dirtyFlags = -1;

    static {
        viewIdMap.put(R.id.checkBox2, 11);
        viewIdMap.put(R.id.select_all_ic, 12);
        viewIdMap.put(R.id.sectionLine, 13);
        viewIdMap.put(R.id.overlay, 14);
        viewIdMap.put(R.id.progress_overlay, 15);
    }

    public PoliciesPickerPolicyBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 16 is the views array length; the private constructor reads up to views[15].
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, null, viewIdMap));
    }

    @Override
    protected void executeBindings() {
        long pendingFlags;
        synchronized (this) {
            pendingFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Assignee assignee = this.model;
        boolean enabled = false;
        String name = null;
        String policyName = null;
        String delayDescription = null;
        int teamVisibility = 0;
        int policyVisibility = 0;
        if ((pendingFlags & 5) != 0) {
            boolean isTeam = false;
            if (assignee != null) {
                name = assignee.getName();
                policyName = assignee.getPolicyName();
                delayDescription = assignee.getDelayDescription();
                isTeam = assignee.isTeam();
            }
            teamVisibility = isTeam ? View.VISIBLE : View.GONE;
            policyVisibility = isTeam ? View.GONE : View.VISIBLE;
        }
        if ((pendingFlags & 7) != 0 && assignee != null) {
            enabled = assignee.isEnabled();
        }
        if ((pendingFlags & 7) != 0) {
            // Any pending bit refreshes the checkbox, so an enabled change alone still shows.
            CompoundButtonBindingAdapter.setChecked(this.checkBox, enabled);
        }
        if ((pendingFlags & 4) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, this.checkedListener);
        }
        if ((pendingFlags & 5) != 0) {
            TextViewBindingAdapter.setText(this.detailText, name);
            TextViewBindingAdapter.setText(this.titleText, policyName);
            TextViewBindingAdapter.setText(this.subtitleText, delayDescription);
            this.topLayout.setVisibility(teamVisibility);
            this.middleLayout.setVisibility(policyVisibility);
            this.bottomLayout.setVisibility(policyVisibility);
            this.checkBox.setVisibility(policyVisibility);
        }
    }

    private PoliciesPickerPolicyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] views) {
        // The indices match the binding_N tags and viewIdMap; 1 observed field, local field 0 is
        // the model.
        super(bindingComponent, root, 1, (CheckBox) views[10], (ImageView) views[11], (RelativeLayout) views[1], (RelativeLayout) views[3], (RelativeLayout) views[0], (ImageButton) views[8], (ImageButton) views[9], (RelativeLayout) views[14], (TextView) views[4], (TextView) views[6], (ProgressBar) views[15], (ImageButton) views[12], (TextView) views[2], (RelativeLayout) views[5], (RelativeLayout) views[7], (RelativeLayout) views[13]);
        this.checkBox.setTag(null);
        this.contentLayout.setTag(null);
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.detailText.setTag(null);
        this.topLayout.setTag(null);
        this.middleLayout.setTag(null);
        this.bottomLayout.setTag(null);
        this.footerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // fieldId 0 (whole object) marks bit 1 and fieldId 2 (enabled) marks bit 2.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setModel(Assignee model) {
        updateRegistration(0, model);
        this.model = model;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    /**
     * Variable id 1 is the model, the id setModel announces.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 1) {
            setModel((Assignee) variable);
            return true;
        }
        return false;
    }
}
