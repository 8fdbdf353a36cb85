/*
 * Holds the views of the overlay row layout and the Recipient model that OverlayItemBinding binds
 * into them; the subclass supplies both.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.roster.Recipient;

public abstract class OverlayItemBindingBase extends ViewDataBinding {
    public final ImageButton actionButton;
    public final RelativeLayout contentLayout;
    public final TextView detailText;
    public final RelativeLayout dotLayout;
    public final RelativeLayout leftLayout;
    public final RelativeLayout overlayLayout;
    public final ProgressBar progressOverlay;
    public final RelativeLayout rightLayout;
    public final TextView subtitleText;
    public final TextView titleText;
    /**
     * Written by the subclass in setVariable and read in executeBindings; it may be null, which
     * blanks the texts.
     */
    protected Recipient model;

    /**
     * The subclass passes views in exactly this parameter order: the first RelativeLayout becomes
     * dotLayout and the second contentLayout, and i is the count of observed local fields, 1 for
     * the model.
     */
    protected OverlayItemBindingBase(final Object obj, final View view, final int i, final RelativeLayout relativeLayout, final RelativeLayout relativeLayout2, final ImageButton actionButton, final RelativeLayout overlayLayout, final TextView titleText, final TextView subtitleText, final ProgressBar progressOverlay, final TextView detailText, final RelativeLayout leftLayout, final RelativeLayout rightLayout) {
        super(obj, view, i);
        this.dotLayout = relativeLayout;
        this.contentLayout = relativeLayout2;
        this.actionButton = actionButton;
        this.overlayLayout = overlayLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.progressOverlay = progressOverlay;
        this.detailText = detailText;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }
}
