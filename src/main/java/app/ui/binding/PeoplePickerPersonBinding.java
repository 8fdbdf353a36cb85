/*
 * Declares the views of the people picker row layout and the Recipient model bound to them, plus
 * static factories that inflate that layout through the data binding library. The factories return
 * whatever binding inflateInternal creates for item_people_picker_person. Callers then hand a
 * recipient to setModel, which the concrete subclass implements by observing the model and
 * scheduling a rebind, and getModel returns it.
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

import app.roster.Recipient;

public abstract class PeoplePickerPersonBinding extends ViewDataBinding {
    public final CheckBox checkBox;
    public final RelativeLayout contentLayout;
    public final RelativeLayout dotLayout;
    public final RelativeLayout dotLayout2;
    public final TextView detailText;
    public final TextView emailText;
    public final TextView groupText;
    public final RelativeLayout middleLayout;
    public final RelativeLayout overlayLayout;
    public final TextView phoneText;
    public final ImageButton primaryButton;
    public final ProgressBar progressBar;
    public final ImageButton removeButton;
    public final TextView roleText;
    public final ImageButton secondaryButton;
    public final RelativeLayout bottomLayout;
    public final ImageView selectAllIcon;
    public final View sectionLine;
    public final TextView subtitleText;
    public final TextView titleText;
    public final RelativeLayout topLayout;
    /**
     * Protected so the subclass can read it both in executeBindings and in the checkbox listener
     * that writes selection back; null until setModel is called.
     */
    protected Recipient model;

    /**
     * Arguments are stored by position, so the subclass's call must follow this order; the untyped
     * names map as imageView to selectAllIcon, the three RelativeLayouts to dotLayout, dotLayout2
     * and contentLayout, textView2 to emailText and view2 to sectionLine.
     */
    protected PeoplePickerPersonBinding(
            final Object obj,
            final View view,
            final int i,
            final CheckBox checkBox,
            final ImageView imageView,
            final RelativeLayout relativeLayout,
            final RelativeLayout relativeLayout2,
            final RelativeLayout relativeLayout3,
            final ImageButton primaryButton,
            final ImageButton secondaryButton,
            final RelativeLayout overlayLayout,
            final TextView titleText,
            final TextView subtitleText,
            final TextView textView2,
            final TextView phoneText,
            final TextView roleText,
            final TextView detailText,
            final ProgressBar progressBar,
            final View view2,
            final ImageButton removeButton,
            final TextView groupText,
            final RelativeLayout topLayout,
            final RelativeLayout middleLayout,
            final RelativeLayout bottomLayout
    ) {
        // i is passed on as the count of observed local fields.
        super(obj, view, i);
        this.checkBox = checkBox;
        this.selectAllIcon = imageView;
        this.dotLayout = relativeLayout;
        this.dotLayout2 = relativeLayout2;
        this.contentLayout = relativeLayout3;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.overlayLayout = overlayLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.emailText = textView2;
        this.phoneText = phoneText;
        this.roleText = roleText;
        this.detailText = detailText;
        this.progressBar = progressBar;
        this.sectionLine = view2;
        this.removeButton = removeButton;
        this.groupText = groupText;
        this.topLayout = topLayout;
        this.middleLayout = middleLayout;
        this.bottomLayout = bottomLayout;
    }

    /**
     * Uses the default component set on DataBindingUtil; attachToViewGroup decides whether the row
     * is added to viewGroup.
     */
    public static PeoplePickerPersonBinding inflate(LayoutInflater inflater, ViewGroup viewGroup, boolean attachToViewGroup) {
        return inflateWithComponent(inflater, viewGroup, attachToViewGroup, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PeoplePickerPersonBinding inflateWithComponent(LayoutInflater inflater, ViewGroup container, boolean attachToRoot, Object bindingComponent) {
        // The library picks the concrete binding class for this layout id, and the result is
        // returned as this type.
        return ViewDataBinding.inflateInternal(inflater, R.layout.item_people_picker_person, container, attachToRoot, bindingComponent);
    }

    /**
     * The subclass registers the recipient for change notifications, stores it and schedules a
     * rebind.
     */
    public abstract void setModel(Recipient model);

    /**
     * Returns the recipient last passed to setModel, or null.
     */
    public Recipient getModel() {
        return this.model;
    }
}
