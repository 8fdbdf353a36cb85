/*
 * Turns theme attributes into ARGB colors and ColorStateLists, and scales and mixes colors.
 * Lookups go through MaterialAttributes. A TypedValue with a nonzero resourceId is loaded as a
 * color resource; otherwise its data field is used as the color. The Context lookups fall back to
 * a caller default when the attribute does not resolve. The View and name lookups use the OrThrow
 * variants and have no default.
 */
package ui.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Static helpers for resolving theme-based colors.
 */
public class ColorResolver {

    public static int withAlpha(int color, int alpha) {
        // Scales the existing alpha instead of replacing it, with integer division: alpha 200 and
        // factor 128 give 200*128/255 = 100.
        int scaledAlpha = (Color.alpha(color) * alpha) / 255;

        return ColorUtils.setAlphaComponent(color, scaledAlpha);
    }

    public static int resolveColor(Context context, int attrResId, int defaultColor) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attrResId);
        return typedValue != null ? resolveTypedColor(context, typedValue) : defaultColor;
    }
    
    public static int resolveColorByName(Context context, int styleAttr, String attr) {
        // Unlike resolveColor there is no default; an unresolved attribute throws from
        // resolveTypedValueOrThrow.
        TypedValue typedValue = MaterialAttributes.resolveTypedValueOrThrow(context, styleAttr, attr);
        int colorFromTypedValue = resolveTypedColor(context, typedValue);

        return colorFromTypedValue;
    }

    public static int resolveViewColor(View view, int attrResId) {
        return resolveTypedColor(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, attrResId));
    }

    public static ColorStateList resolveColorStateList(Context context, int attrResId, ColorStateList defaultColorStateList) {
        ColorStateList resolved = null;
        TypedValue typedValue = MaterialAttributes.resolve(context, attrResId);
        if (typedValue != null) {
            resolved = resolveTypedColorStateList(context, typedValue);
        }
        // The default is returned both when the attribute does not resolve and when the resolved
        // list is null.
        return resolved != null ? resolved : defaultColorStateList;
    }

    public static ColorStateList resolveColorStateListOrNull(Context context, int attrResId) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attrResId);
        if (typedValue == null) {
            return null;
        } else if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        } else if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        } else {
            return null;
        }
    }

    private static int resolveTypedColor(Context context, TypedValue typedValue) {
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        } else {
            return typedValue.data;
        }
    }

    private static ColorStateList resolveTypedColorStateList(Context context, TypedValue typedValue) {
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        } else {
            return ColorStateList.valueOf(typedValue.data);
        }
    }

    public static int blendViewColors(View view, int colorBgAttr, int colorFgAttr, float weight) {
        // Both attributes must resolve on the view's theme, or resolveViewColor throws.
        int backgroundColor  = resolveViewColor(view, colorBgAttr);
        int foreground = resolveViewColor(view, colorFgAttr);

        return blendColors(backgroundColor, foreground, weight);
    }

    /**
     * Resolves a color from the theme, returning a default if not found.
     */
    public static int resolveViewColorOr(View view, int attrResId, int defaultColor) {
        return resolveColor(view.getContext(), attrResId, defaultColor);
    }

    /**
     * Transparent is never light. Otherwise the color is light when ColorUtils.calculateLuminance returns more than 0.5.
     */
    public static boolean isLightColor(int color) {
        if (color == Color.TRANSPARENT) {
            return false;
        }
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Arguments are passed to ColorUtils.compositeColors in reverse order, foreground first.
     */
    public static int compositeColors(int background, int foreground) {
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int blendColors(int backgroundColor, int color, float weight) {
        // weight scales the color's own alpha, rounded: alpha 255 and weight 0.4 give 102.
        // setAlphaComponent rejects results outside 0 to 255, so for an opaque color weight must
        // stay within 0 to 1.
        int alphaScaled = Math.round(Color.alpha(color) * weight);
        int foreground = ColorUtils.setAlphaComponent(color, alphaScaled);
        // The weighted color is drawn over backgroundColor; with weight 0 the result is the
        // background.
        return compositeColors(backgroundColor, foreground);
    }


}
