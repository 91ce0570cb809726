/*
 * Checks two pieces of app setup under Robolectric. Glide.get must pick up the manifest's module,
 * seen as ARGB_8888 decoding. AspectRatioImageView must size itself from a 100x50 drawable under
 * AT_MOST limits, optionally capped by ratios of a parent with id recycler.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Glide module that the manifest registers, and AspectRatioImageView's sizing.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideTakesTheManifestsModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private decodeFormat field is read by reflection, so renaming that field in Glide
        // breaks this with a reflection error instead of a failed assertion.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * Measures a view inflated with the given attributes, showing a 100x50 drawable, inside a
     * parent with id recycler that is 1000x800.
     */
    private static int[] measure(String adjust, String widthRatio, String heightRatio, int width, int height) {
        // Each call builds a fresh activity. The relativeTo and ratio attributes are added only
        // when widthRatio is given, and heightRatio is then passed alongside it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        // The drawable is 2:1. Adjusting height at width 300 gives 150, adjusting width at height
        // 300 gives 600, and both within 300x400 gives 300x150.
        assertEquals(150, measure("height", null, null, 300, 1000)[1]);
        assertEquals(600, measure("width", null, null, 2000, 300)[0]);
        int[] both = measure("both", null, null, 300, 400);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        // Ratios of 0.5 and 0.25 of 1000x800 give 500x200. Height 200 binds, so width is 400 at
        // 2:1.
        int[] capped = measure("both", "0.5", "0.25", 2000, 2000);
        assertEquals(400, capped[0]);
        assertEquals(200, capped[1]);
    }
}
