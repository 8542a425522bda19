package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default one. Bundled tracks come from the assets,
 * remote ones from their URL. The result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.music.mankirtaulakhsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        final String directory;
        final String flagColumn;
        final int typeNameId;
        switch (type) {
          case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeNameId = R.string.notification_sound;
            break;
          case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeNameId = R.string.alarm_sound;
            break;
          default:
            directory = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            typeNameId = R.string.ringtone;
            break;
        }

        Intent result;
        try {
            // "music/song.mp3" and "http://host/a/song.mp3?x=1" are both saved as "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The type comes from the name as the platform maps it ("song.wav" is audio/x-wav): the
            // media store refuses types it doesn't map, such as a server's "audio/wav".
            String mimeType = URLConnection.guessContentTypeFromName(name);
            InputStream in;
            if (AudioItem.isRemote(item.uri)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                if (mimeType == null) {
                    mimeType = connection.getContentType();
                }
                in = connection.getInputStream();
            } else {
                // A null or empty folder opens the URI alone.
                in = getAssets().open(((folder != null) && !"".equals(folder))
                        ? folder + "/" + item.uri : item.uri);
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(flagColumn, true);
            Uri soundUri = getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // The entry has a file of its own: the sound plays what is written through its uri.
            copy(new FileInputStream(file), getContentResolver().openOutputStream(soundUri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "MESSAGE", getString(R.string.ringtone_set, item.title,
                    getString(typeNameId)));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set_sound,
                    getString(typeNameId)));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
