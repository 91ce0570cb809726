/*
 * Runs on IntentService's single worker thread, so requests are handled one at a time and each
 * reply is broadcast once setSound returns or throws. setSound picks the public folder for the
 * sound type, opens the asset or HTTP stream and builds the media-store columns. It then passes
 * stream and columns to storeThroughMediaStore on Android 10 and later, or to storeInFolder before
 * that; both write the file through copy and return the row's URI, which becomes the default
 * sound. setSound closes the input stream, copy closes the output, and the HTTP connection is
 * disconnected whether or not a step fails.
 */
package com.rennono.baby.crying.sounds;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound, as Audio98622.setAsSound
 * asks: the track is copied into the shared folder for its kind (Ringtones, Notifications or
 * Alarms), added to the media store as that kind and made the default through RingtoneManager.
 * An asset is read from folder/uri in the app's assets; a remote file is downloaded (setAsSound
 * has refused live streams already). Replies with the local broadcast RINGTONE_SET, or with ERROR
 * carrying the failure's message in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.example.baby.crying.sounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.baby.crying.sounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.baby.crying.sounds.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.example.baby.crying.sounds.SetRingtoneService.ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.example.baby.crying.sounds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.example.baby.crying.sounds.SetRingtoneService.ERROR";

    /**
     * Applies separately to connecting and to each read, so a slow but steady download is not cut
     * off.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no RingtoneManager type, so a missing extra ends in setSound's default branch
        // and an ERROR reply.
        final int soundType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent reply;
        try {
            setSound(item, folder, soundType);
            reply = new Intent(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            // A failed copy or download, a full store, or no write-settings access
            // (SecurityException from RingtoneManager).
            e.printStackTrace();
            reply = new Intent(ACTION_ERROR);
            // Some exceptions carry no message; toString then gives at least the class name, so
            // ERROR_MESSAGE is never null.
            reply.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
        // IntentFilter matching requires every category of the intent, so receivers' filters must
        // list CATEGORY_DEFAULT to get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int soundType) throws IOException {
        final String directory;
        // Both parameter checks run before any stream is opened, so a rejected request leaves
        // nothing to close.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
        }
        if (item == null)
            throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));

        HttpURLConnection connection = null;
        try {
            final String fileName;
            final InputStream in;
            if (item.isAsset()) {
                // Only the last path segment names the copy: an asset uri "sounds/cry.mp3" is
                // stored as cry.mp3 and is opened from "<folder>/sounds/cry.mp3" when folder is
                // set.
                fileName = new File(item.uri).getName();
                in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
            }
            else {
                // The name is guessed from the URL alone, because no mime type or
                // Content-Disposition header is passed.
                fileName = URLUtil.guessFileName(item.uri, null, null);
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request; any status but 200, including a redirect
                // HttpURLConnection does not follow such as http to https, becomes an IOException.
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new IOException(getString(R.string.error_http_status, responseCode));
                in = connection.getInputStream();
            }
            final ContentValues values = new ContentValues();
            // An empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, (item.title.length() > 0) ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
            // Exactly one of the three flags is true, the one matching the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri soundUri;
            try {
                // The store method consumes the stream; closing it in finally also covers a store
                // method that throws before or during the copy.
                soundUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? storeThroughMediaStore(in, directory, fileName, values) : storeInFolder(in, directory, fileName, values);
            }
            finally {
                in.close();
            }
            // Reached only when storing returned a URI, so any earlier failure leaves the previous
            // default untouched.
            RingtoneManager.setActualDefaultRingtoneUri(this, soundType, soundUri);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Before Android 10 the app writes the file into the public folder itself and gives the media
     * store its path.
     */
    private Uri storeInFolder(InputStream in, String directory, String fileName, ContentValues values) throws IOException {
        // The result of mkdirs is ignored; a folder that cannot be made shows up as
        // FileNotFoundException from the FileOutputStream.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // An existing file with this name is overwritten.
        final File file = new File(dir, fileName);
        try {
            copy(in, new FileOutputStream(file));
        }
        catch (IOException e) {
            // Removes the partial file before rethrowing, so a failed copy leaves nothing behind.
            file.delete();
            throw e;
        }
        final String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // getContentUriForPath picks the internal or external audio table from the path's prefix.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        final ContentResolver resolver = getContentResolver();
        // Setting the same track again replaces its earlier row rather than adding a second one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        final Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null)
            throw new IOException(getString(R.string.unable_to_add_to_media_store));
        return soundUri;
    }

    /**
     * From Android 10 the media store places the file (it refuses a path from the app): the row
     * for the folder and file name, the earlier one when the track was set before, is written
     * through its content URI while it is pending.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri storeThroughMediaStore(InputStream in, String directory, String fileName, ContentValues values) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The media store keeps RELATIVE_PATH with a trailing slash, for example "Ringtones/", so
        // the query adds it in order to match.
        final String relativePath = directory + "/";
        Uri soundUri = null;
        final Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, fileName}, null);
        if (cursor != null) {
            try {
                // Only the first match is reused; any other rows with the same folder and name are
                // left as they are.
                if (cursor.moveToFirst())
                    soundUri = ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
            finally {
                cursor.close();
            }
        }
        // IS_PENDING 1 hides the item from other apps while its bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // An existing row is updated in place, so its URI stays the same, and so does any default
        // already pointing at it.
        if (soundUri != null)
            resolver.update(soundUri, values, null, null);
        else {
            // Only a new row needs a display name and folder; an existing one already has the
            // values the query matched.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            soundUri = resolver.insert(collection, values);
            if (soundUri == null)
                throw new IOException(getString(R.string.unable_to_add_to_media_store));
        }
        try {
            // Mode "wt" truncates, so rewriting an earlier track leaves no old bytes past the new
            // end.
            final OutputStream out = resolver.openOutputStream(soundUri, "wt");
            if (out == null)
                throw new IOException(getString(R.string.unable_to_add_to_media_store));
            copy(in, out);
        }
        catch (IOException | RuntimeException e) {
            // The row is deleted even when it was an existing one found by the query.
            resolver.delete(soundUri, null, null);
            throw e;
        }
        // Clearing first makes the final update send only IS_PENDING instead of repeating the
        // other columns.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, values, null, null);
        return soundUri;
    }

    /**
     * Copies the stream into out and closes out; the caller closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally {
            // out is closed even when a read or write fails, so callers never hold an open output.
            out.close();
        }
    }

    private static String mimeType(String fileName) {
        final int dot = fileName.lastIndexOf('.');
        final String type = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return (type != null) ? type : "audio/*";
    }
}
