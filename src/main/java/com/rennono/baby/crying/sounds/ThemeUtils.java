/*
 * Static helpers that read colours and resources from a context's theme, or from a given style,
 * and derive a contrasting colour and a muted colour from them. The class has no state and cannot
 * be instantiated, so each call stands alone.
 */
package com.rennono.baby.crying.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute of the context's theme gives; 0 when the theme lacks it.
     */
    static int getAttrColor(Context context, int attr) {
        // A one-element attribute array resolves attr against the context's current theme. The
        // array must be recycled after the read, so the colour is copied out first.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource a theme attribute refers to; 0 when the theme lacks it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource and not another
        // attribute that points to it.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * colorPrimary as the given theme (a style resource) sets it.
     */
    static int getThemePrimaryColor(Context context, int themeResId) {
        // Reads from the style resource passed in rather than from the context's own theme, so
        // another theme's primary colour can be known without applying that theme.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on the given colour.
     */
    static int getContrastColor(int color) {
        // Weighted sum of the channels, scaled to the range 0 to 1. Pure yellow (255, 255, 0)
        // gives 0.299 + 0.587 = 0.886, so the result is black; pure blue gives 0.114, so the
        // result is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * A quieter form of the primary colour: half way from it to the background colour, so it
     * still reads on that background but stands apart from the primary colour.
     */
    static int getSecondaryColor(int backgroundColor, int primaryColor) {
        // Each channel is averaged with integer division, which rounds down: a white background
        // with primary (0, 0, 255) gives (127, 127, 255).
        return Color.rgb((Color.red(backgroundColor) + Color.red(primaryColor)) / 2,
                (Color.green(backgroundColor) + Color.green(primaryColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(primaryColor)) / 2);
    }
}
