// Stand-in for the colour preference library (com.kizitonwose.colorpreferencecompat, not served by
// Maven Central): an androidx preference that holds a colour as an int. A tap offers a fixed list of
// colours; the chosen one is passed to the change listener, saved, and shown in the summary.
package com.kizitonwose.colorpreferencecompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

public class ColorPreferenceCompat extends Preference {

    private static final int[] COLORS = {
            Color.GREEN, Color.BLUE, Color.RED, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE
    };
    private static final String[] COLOR_NAMES = {
            "Green", "Blue", "Red", "Yellow", "Cyan", "Magenta", "White"
    };

    private int value;

    public ColorPreferenceCompat(Context context) {
        super(context);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(nameOf(value));
        notifyChanged();
    }

    private static String nameOf(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return COLOR_NAMES[i];
            }
        }
        return String.format("#%06X", 0xFFFFFF & color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.GREEN);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : Color.GREEN;
        setValue(getPersistedInt(fallback));
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(COLOR_NAMES, (dialog, which) -> {
                    int chosen = COLORS[which];
                    if (callChangeListener(chosen)) {
                        setValue(chosen);
                    }
                })
                .show();
    }
}
