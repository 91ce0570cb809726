/*
 * Turns a screen index into its title: the index picks a class name from a string-array resource,
 * that name is resolved as an activity of this package, and the activity's manifest label is
 * loaded. When the index is out of range or no such activity is declared, the application's label
 * is used.
 */
package com.rennono.baby.crying.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of entry activityIndex of activity_000_classes; the app's name for an
     * index that is not in the list.
     */
    static String getTitle(Context context, int activityIndex) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classes.length)) {
            try {
                // Entries are relative to the package, so an entry "Main" names the activity
                // <package>.Main.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[activityIndex]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry that names no declared activity falls through to the application label
                // below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
