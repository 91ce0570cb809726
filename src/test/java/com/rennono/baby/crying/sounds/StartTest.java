/*
 * Launches Audio98622 through Host and checks its first screen. It checks the toolbar title, that
 * each track-list row matches the title and description string arrays at the same index, and that
 * the player is idle: no_track, 0:00 for both times, play shown and pause gone. It then draws the
 * window into a bitmap and writes it as a PNG. NATIVE graphics mode makes Robolectric render real
 * pixels, so the screenshot is not blank.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the launcher activity in its host, with a screenshot of its window written to
 * target/audio98622.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void opensWithToolbarTrackListAndIdleControls() throws Exception {
        Host host = new Host();
        Audio98622 activity = host.<Audio98622>launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio98622_activity_title), toolbar.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(R.array.Audio98622_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio98622_track_descriptions);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Assumes every row is bound. A list longer than the screen holds would give a null view
        // holder and a NullPointerException.
        for (int i = 0; i < titles.length; ++i) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.track_row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.track_row_description)).getText().toString());
        }

        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        View window = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a width or height of 0, so the decor
        // view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist.
        File screenshot = new File("target/audio98622.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // PNG ignores the quality value of 100. This check only proves that some bytes were
        // written.
        assertTrue(screenshot.length() > 0);
    }
}
