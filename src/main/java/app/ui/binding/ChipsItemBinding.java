package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabero.androidclient.R;

import app.roster.Assignee;

/**
 * Binding for the chips_item row: the inflated root and the Assignee the row shows. The row's
 * chips are built by ChipsAdapter from the model, so setting the model only stores it.
 */
public final class ChipsItemBinding {
    private final View root;
    private Assignee model;

    private ChipsItemBinding(final View root) {
        this.root = root;
    }

    public static ChipsItemBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
        final View view = inflater.inflate(R.layout.chips_item, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        return new ChipsItemBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public Assignee getModel() {
        return model;
    }

    public void setModel(final Assignee model) {
        this.model = model;
    }
}
