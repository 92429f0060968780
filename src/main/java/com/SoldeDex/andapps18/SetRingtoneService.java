/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent picks the target
 * folder and media-store flags from the type and inserts a media-store row first. It then streams
 * the source from open() into that row and sets it as the default only after the copy is complete.
 * An IOException or SecurityException at any step turns the broadcast into ERROR, and a row whose
 * copy failed is deleted before that happens.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies the track AUDIO_ITEM (an asset under AUDIO_FOLDER, a local file or a remote file) to the
// public Ringtones, Notifications or Alarms folder for RINGTONE_TYPE, adds it to the media store
// and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {
    /**
     * The intent extras and the broadcast actions are all this prefix plus a short name, e.g.
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.SoldeDex.andapps18.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Chooses the source by track type. An asset is looked up under the folder unless the folder
     * is null or empty, so "a.mp3" in folder "tones" opens "tones/a.mp3". A local path loses any
     * file: scheme through Uri parsing. Anything else is fetched as a URL. The caller closes the
     * stream.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        if (item.isLocalFile())
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        return new URL(item.uri).openStream();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and any value other than notification or
        // alarm also ends in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                               : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                               : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the source, e.g. "tone.mp3" for
            // ".../tone.mp3"; the title is used when the URI has none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null)
                name = item.title;
            // The MIME type comes from the name's extension; when the extension is unknown,
            // audio/mpeg is stored instead.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // For the three known types exactly one of these flags is true; any other type sets
            // none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the row names an absolute path in the public folder, so that folder has
                // to exist first.
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                publicFolder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no row was created; throwing routes it to the ERROR broadcast.
            if (uri == null)
                throw new IOException(name);
            // Try-with-resources closes both streams before the catch deletes the row on failure.
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                int count;
                // read returns -1 only at the end of the stream; a count of zero writes nothing
                // and the loop continues.
                while ((count = in.read(buffer)) >= 0)
                    out.write(buffer, 0, count);
            } catch (IOException | SecurityException exception) {
                // Removes the half-written row so no broken entry stays in the media store, then
                // rethrows so the outer catch reports ERROR.
                resolver.delete(uri, null, null);
                throw exception;
            }
            // Reached only after a full copy, so the default never points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException exception) {
            result = "ERROR";
        }
        // The action is PREFIX + RINGTONE_SET or PREFIX + ERROR, with the default category added.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
