/*
 * Tests the screen's context-menu entries for ringtone, notification and alarm, and the
 * SetRingtoneService run they start. @Before mounts external storage, launches through a fresh
 * Host, grants storage permission and records the service's RINGTONE_SET and ERROR local
 * broadcasts. select() performs one menu choice, and host.settle() then delivers the service
 * intent the screen started. assertSet reads the new default back through RingtoneManager and the
 * media store, and checks the copied file and the flags. Other tests refuse write-settings or
 * storage permission and answer the dialogs that follow, or point the playlist at a local server
 * that answers 404.
 */
package com.rennono.baby.crying.sounds;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone, notification and alarm entries (groups 1-3) of Audio98622's context menu, with
 * its permission flows, and SetRingtoneService started with the intent the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.example.baby.crying.sounds.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final List<Intent> replies = new ArrayList<>();
    private Host host;
    private Audio98622 activity;

    @Before
    public void launch() throws Exception {
        // Mounted before launch. One test unmounts it later to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Host is built before launching. The receiver is registered afterwards because Host
        // resets LocalBroadcastManager.
        activity = host.<Audio98622>launch().get();
        // Granted by default. The permission test denies it again before selecting.
        shadowOf(host.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /**
     * Groups 1, 2 and 3 pair with assertSet kinds 0, 1 and 2. The index picks the track by
     * position, so (2, 1) sets hungry_baby.wav as the notification sound.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // This runs dialogs and posted work, but the started service waits in the queue until
        // host.settle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(boolean allowed) {
        // ERRORED makes the write-settings app-op count as refused, and ALLOWED as granted.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the confirm dialog's message and presses its OK. */
    private void confirm(int message) {
        // The latest dialog is the one the last select() opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean nothingStarted() {
        // peek does not consume the intent, so a later settle() would still deliver it.
        return shadowOf(host.app).peekNextStartedService() == null;
    }

    /** The default for kind 0 (ringtone), 1 or 2, its media-store row and copied file, and the RINGTONE_SET reply. */
    private void assertSet(int kind, String file, String title) throws Exception {
        // kind indexes three parallel arrays. For example, kind 2 reads the alarm default, expects
        // the copy in the Alarms directory, and expects IS_ALARM to be 1 with the other two flags
        // 0.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}[kind]);
        try (Cursor row = activity.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
                AssetFileDescriptor asset = activity.getAssets().openFd("Audio98622/" + file)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(new String[] {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS}[kind], copy.getParentFile().getName());
            // The length is compared with the asset's; the bytes are not compared.
            assertEquals(asset.getLength(), copy.length());
            assertEquals(title, row.getString(1));
            // Columns 2 to 4 are the three IS_ flags, in the order they were queried.
            for (int i = 0; i < 3; ++i)
                assertEquals((i == kind) ? 1 : 0, row.getInt(2 + i));
        }
        // The last reply is checked, because replies build up across calls.
        assertEquals(SERVICE + "RINGTONE_SET", replies.get(replies.size() - 1).getAction());
    }

    @Test
    public void assetBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception {
        select(1, 0);
        host.settle();
        assertSet(0, "newborn_cry.wav", "Newborn crying");
        select(2, 1);
        host.settle();
        assertSet(1, "hungry_baby.wav", "Hungry baby");
        select(3, 2);
        host.settle();
        assertSet(2, "tired_baby.wav", "Tired baby");
        // One RINGTONE_SET per choice and no ERROR.
        assertEquals(3, replies.size());
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksThenContinuesOrForgets() throws Exception {
        writeSettings(false);
        select(2, 0);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.intent.getDataString());
        // Permission is granted while the settings screen is open, and the result comes back as
        // CANCELED. The sound is still set, so the screen re-checks the permission rather than the
        // result code.
        writeSettings(true);
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertSet(1, "newborn_cry.wav", "Newborn crying");

        writeSettings(false);
        select(2, 1);
        confirm(R.string.write_settings_permission_request);
        opened = shadowOf(activity).getNextStartedActivityForResult();
        // This time the result arrives while still refused. Granting afterwards and sending the
        // same result again starts nothing, so the first refusal dropped the pending choice.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        writeSettings(true);
        activity.onActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(nothingStarted());
    }

    /** Answers the open permission request as the permission screen does, through Activity's dispatch. */
    private void answerStorageRequest(int code, int result) {
        // The same names and results arrays the permission screen returns.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The request code equals the menu group: group 2 asks with code 2, group 3 with code 3.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        // This hidden Activity entry unpacks the extras and hands the result to
        // onRequestPermissionsResult, as a real permission reply would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult", from(int.class, code), from(Intent.class, data));
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksAndAGrantSetsTheSound() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 0);
        answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
        assertTrue(nothingStarted());

        // With the rationale flag set, the screen shows its explanation dialog before asking
        // again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 3);
        confirm(R.string.file_save_permission_request);
        // Granted before the answer arrives, so the screen's own permission check passes.
        shadowOf(host.app).grantPermissions(STORAGE);
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        host.settle();
        assertSet(2, "baby_whimper.wav", "Baby whimpering");
    }

    @Test
    public void refusalsShowTheirToastAndAFailedCopyBroadcastsError() throws Exception {
        // Port 0 takes a free port. Every path answers 404 with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.Builder builder = new Playlist.Builder(activity);
            builder.name = "Audio98622/playlist_0";
            // Track 0 is a live stream and track 1 a remote file that will fail with 404.
            builder.setTracks(new String[] {base + "/stream", base + "/gone.mp3"}, new String[] {"Radio", "Gone"},
                    new String[] {"", ""}, new String[] {"live", "remote"});
            new Playlist.Serializer(builder.build()).save(activity, "Audio98622_playlist.json");
            // The LOAD goes through the started-service queue, and settle() delivers it so the
            // screen shows these two tracks.
            activity.startService(Audio98622_PlaylistManager.createLoadIntent(activity, "Audio98622_playlist.json"));
            host.settle();

            select(2, 0);
            // A live stream is refused with a toast and starts no service.
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
            // With no phone, the ringtone entry is refused with the Wi-Fi toast even for the
            // remote file.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(1, 1);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(3, 1);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
            // None of the three refusals started the service.
            assertTrue(nothingStarted());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // With storage back, the alarm goes through. The service's download gets 404, it
            // broadcasts ERROR carrying the HTTP status message, and no alarm default is set.
            select(3, 1);
            host.settle();
            assertEquals(1, replies.size());
            assertEquals(SERVICE + "ERROR", replies.get(0).getAction());
            assertEquals(activity.getString(R.string.error_http_status, 404), replies.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
        } finally {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
