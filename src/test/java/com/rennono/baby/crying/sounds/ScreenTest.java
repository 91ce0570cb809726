/*
 * Robolectric tests that launch Audio98622 through Host before each test and then drive its
 * shuffle and repeat indicator buttons, its toolbar options menu and the rows of its track list.
 * Results are read back through the toast each action shows, the tint and drawable resource of the
 * indicator buttons, the intent handed to startActivity, and context menus built from the rows.
 * The host, controller and activity fields are shared by the helpers. Any test that recreates the
 * activity must read the activity from the controller again, because the helpers always look views
 * up through that field.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio98622's own controls and menus, with the app started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    /**
     * Rebuilt in launch before every test, so no mode or menu state carries over between tests.
     */
    private ActivityController<Audio98622> controller;
    private Audio98622 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        controller = host.launch();
        activity = controller.get();
    }

    /**
     * Reads the menu the Toolbar view holds rather than an activity-level menu, so checked states
     * are those of the items the toolbar shows.
     */
    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The shadow reports the resource id the drawable was created from, which tells the repeat-one
     * icon from the repeat icon without comparing pixels.
     */
    private int drawableRes(int viewId) {
        return shadowOf(((ImageButton) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * True only when the button's filter equals a new white SRC_IN filter; a button with no filter
     * gives false, since equals(null) is false.
     */
    private boolean tintedPrimary(int viewId) {
        return new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN).equals(((ImageButton) activity.findViewById(viewId)).getColorFilter());
    }

    /**
     * Returns the latest toast of the run, so if a click shows no toast the text of an earlier one
     * comes back; each assertion relies on the click showing a new toast.
     */
    private String click(int viewId) {
        activity.findViewById(viewId).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Shuffle toggles on, off and on again. Repeat cycles single, then all, then off, then single,
     * and the tint drops only at off. The run ends with shuffle on and repeat single, which the
     * recreated activity must show as checked options items.
     */
    @Test
    public void shuffleAndRepeatToggleAndAreKeptAcrossRecreation() {
        assertFalse(tintedPrimary(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), click(R.id.indicator_shuffle));
        assertTrue(tintedPrimary(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), click(R.id.indicator_shuffle));
        assertFalse(tintedPrimary(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), click(R.id.indicator_shuffle));

        assertEquals(activity.getString(R.string.repeating_current_song), click(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_all_songs), click(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(R.id.indicator_repeat));
        assertTrue(tintedPrimary(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeat_is_off), click(R.id.indicator_repeat));
        assertFalse(tintedPrimary(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), click(R.id.indicator_repeat));

        // Recreation destroys the old instance, so the activity field is fetched again before any
        // view is read.
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        // Selecting the items directly changes the modes. The menu is then invalidated and
        // settled, so that checked states are read from a rebuilt menu.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        activity.invalidateOptionsMenu();
        host.settle();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // From repeat-all the next indicator click turns repeat off, which shows the menu choice
        // reached the indicator as well.
        assertEquals(activity.getString(R.string.repeat_is_off), click(R.id.indicator_repeat));
    }

    @Test
    public void optionsMenuSharesShowsCurrentTrackAndHasNoRefresh() {
        assertNull(optionsMenu().findItem(R.id.refresh));

        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        // getNextStartedActivity removes the intent from the shadow's queue, so the share intent
        // is read exactly once.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + activity.getString(R.string.Audio98622_activity_title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws NullPointerException for rows off screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private ContextMenuBuilder longPress(int position) {
        // Has the row fill a fresh menu through createContextMenu, as the framework does for a
        // long press, without sending any touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Keeps the menu's order; getTitle().toString() throws on an item without a title.
        for (int i = 0; i < menu.size(); ++i)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void longPressOpensTheTracksContextMenuAndATapMarksTheRow() {
        ContextMenuBuilder menu = longPress(1);
        assertEquals("Hungry baby", menu.getHeaderTitle().toString());
        assertEquals(5, menu.size());
        assertTrue(titles(menu).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        // Every entry has item id 1, so entries are told apart by group id; share is the last one
        // and is in group 4.
        for (int i = 0; i < menu.size(); ++i)
            assertEquals(1, menu.getItem(i).getItemId());

        MenuItem share = menu.getItem(menu.size() - 1);
        assertEquals(4, share.getGroupId());
        activity.onContextItemSelected(share);
        assertEquals("Listening to Hungry baby", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With no phone type, the ringtone entry is left out and the menu drops from 5 entries to
        // 4.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder noPhone = longPress(1);
        assertEquals(4, noPhone.size());
        assertFalse(titles(noPhone).contains(activity.getString(R.string.audio_context_menu_ringtone)));

        assertFalse(row(2).isActivated());
        row(2).performClick();
        host.settle();
        assertTrue(row(2).isActivated());
        // Row 2 was just shown activated, so these differing means row 1 is not.
        assertNotEquals(row(1).isActivated(), row(2).isActivated());
    }
}
