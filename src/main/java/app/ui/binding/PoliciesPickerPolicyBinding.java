/*
 * Declares the views of the policies picker row layout and the Assignee model bound to them, with
 * static factories that inflate item_policies_picker_policy through the data binding library.
 * Callers inflate a row, pass an assignee to setModel, which a concrete subclass implements, and
 * read it back with getModel.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.quabero.androidclient.R;

import app.roster.Assignee;

public abstract class PoliciesPickerPolicyBinding extends ViewDataBinding {
    public final CheckBox checkBox;
    public final RelativeLayout contentLayout;
    public final TextView detailText;
    public final RelativeLayout footerLayout;
    public final ImageView iconImage;
    public final RelativeLayout middleLayout;
    public final RelativeLayout overlayLayout;
    public final ImageButton primaryButton;
    public final ProgressBar progressBar;
    public final ImageButton removeButton;
    public final ImageButton secondaryButton;
    public final RelativeLayout bottomLayout;
    public final RelativeLayout sectionLine;
    public final TextView subtitleText;
    public final TextView titleText;
    public final RelativeLayout topLayout;
    /**
     * Protected so a subclass can read it when binding; null until setModel stores a value.
     */
    protected Assignee model;

    /**
     * Arguments are stored by position, so a subclass's super call must follow this order; i goes
     * to the base class as the count of observed local fields.
     */
    protected PoliciesPickerPolicyBinding(final Object obj, final View view, final int i, final CheckBox checkBox, final ImageView iconImage, final RelativeLayout topLayout, final RelativeLayout middleLayout, final RelativeLayout contentLayout, final ImageButton primaryButton, final ImageButton secondaryButton, final RelativeLayout overlayLayout, final TextView titleText, final TextView subtitleText, final ProgressBar progressBar, final ImageButton removeButton, final TextView detailText, final RelativeLayout bottomLayout, final RelativeLayout footerLayout, final RelativeLayout sectionLine) {
        super(obj, view, i);
        this.checkBox = checkBox;
        this.iconImage = iconImage;
        this.topLayout = topLayout;
        this.middleLayout = middleLayout;
        this.contentLayout = contentLayout;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.overlayLayout = overlayLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.progressBar = progressBar;
        this.removeButton = removeButton;
        this.detailText = detailText;
        this.bottomLayout = bottomLayout;
        this.footerLayout = footerLayout;
        this.sectionLine = sectionLine;
    }

    public static PoliciesPickerPolicyBinding inflate(LayoutInflater inflater, ViewGroup viewGroup, boolean attachToViewGroup) {
        // Uses the default component from DataBindingUtil; attachToViewGroup decides whether the
        // row is added to viewGroup.
        return inflateWithComponent(inflater, viewGroup, attachToViewGroup, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PoliciesPickerPolicyBinding inflateWithComponent(LayoutInflater inflater, ViewGroup container, boolean attachToRoot, Object bindingComponent) {
        // The library picks the concrete binding class registered for this layout id and returns
        // it as this type.
        return ViewDataBinding.inflateInternal(inflater, R.layout.item_policies_picker_policy, container, attachToRoot, bindingComponent);
    }

    /**
     * Left to a subclass, which decides how the assignee is stored, observed and rebound.
     */
    public abstract void setModel(Assignee model);

    /**
     * Returns the assignee last stored in the model field, or null.
     */
    public Assignee getModel() {
        return this.model;
    }
}
