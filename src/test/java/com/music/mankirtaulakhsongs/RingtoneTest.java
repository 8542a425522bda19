/*
 * Drives the main screen's set-as-sound flow end to end. A context-menu choice names the sound
 * kind by group and the row by item id. The activity then checks storage and permissions, and the
 * service saves the track to public storage, registers it in the media store and makes it the
 * default sound. setUp leaves storage mounted and permission granted. Each test takes one
 * condition away and checks the resulting toast, dialog, permission request or broadcast, and that
 * no default is set. host.pump() follows each action so that queued work finishes first.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context-menu group ids for the three sound kinds. A group id also comes back as the storage
     * permission request code.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Row positions in the main list, passed as the menu item id.
     */
    private static final int CLIP = 0, SONG = 1, STREAM = 2;

    private AppHost host;
    private Audio465448 activity;
    /**
     * Set only by tests that need the song server. tearDown checks it for null.
     */
    private SongServer server;

    @Before
    public void setUp() {
        host = new AppHost();
        // Storage mounted and write permission granted by default, so each test states only the
        // condition it takes away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void start() {
        activity = host.startMain().get();
    }

    /**
     * The item id carries the row position and the group carries the sound kind. pump() then lets
     * the service and the main looper finish the work that the choice started.
     */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /**
     * Where a saved track is expected: the named public directory of external storage.
     */
    private static File saved(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /**
     * The asset's bytes, which every saved copy and media store read-back is compared against.
     */
    private byte[] clip() throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio465448/clip.wav")) {
            return in.readAllBytes();
        }
    }

    /**
     * The default sound of the type, checked to be the media store entry of the named file and kind
     * whose uri reads back the track's bytes.
     */
    private Uri defaultSound(int type, String name, String flag, byte[] bytes) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(name, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(flag)));
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        return uri;
    }

    /** Settings.System.canWrite answers through the app op. */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Returns the latest dialog after checking that its message equals the given string, so the
     * test fails if a different dialog came up.
     */
    private AlertDialog latestDialog(int messageId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Presses the positive button and pumps, so whatever the button starts (a permission request
     * or a settings screen) is recorded before the checks.
     */
    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        start();
        choose(RINGTONE, CLIP);
        // The saved file is the asset byte for byte, under the asset's own file name.
        assertArrayEquals(clip(), Files.readAllBytes(saved(Environment.DIRECTORY_RINGTONES, "clip.wav").toPath()));
        Uri uri = defaultSound(RingtoneManager.TYPE_RINGTONE, "clip.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE, clip());
        // The content resolver reports the WAV mime type for the stored entry.
        assertEquals("audio/x-wav", host.app.getContentResolver().getType(uri));
    }

    @Test
    public void remoteSongIsDownloadedAsRingtone() throws Exception {
        // The song row's track is fetched from this port, so the server must be up before the
        // choice is made.
        server = SongServer.start(8765);
        start();
        choose(RINGTONE, SONG);
        // The downloaded file matches what the server serves and keeps the name song.wav.
        assertArrayEquals(server.songBytes(), Files.readAllBytes(saved(Environment.DIRECTORY_RINGTONES, "song.wav").toPath()));
        defaultSound(RingtoneManager.TYPE_RINGTONE, "song.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE, server.songBytes());
    }

    @Test
    public void liveStreamIsRefused() {
        start();
        choose(NOTIFICATION, STREAM);
        // The refusal is a toast, and the notification default stays unset.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheDialogExplains() {
        // MODE_ERRORED makes Settings.System.canWrite answer false.
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        choose(RINGTONE, CLIP);
        latestDialog(R.string.write_settings_permission_request);
        // Nothing is written while the permission is unsettled: there is no file and no default
        // sound.
        assertFalse(saved(Environment.DIRECTORY_RINGTONES, "clip.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storageRationaleThenGrantSetsTheStoredTrack() throws Exception {
        // With storage denied and a rationale requested, the flow goes through the explaining
        // dialog before any request is made.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        choose(NOTIFICATION, CLIP);
        ok(latestDialog(R.string.file_save_permission_request));
        // OK requests the storage permission with the sound kind's group id as the request code,
        // which ties the answer back to NOTIFICATION.
        assertEquals(NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // delivers the result by hand.
        activity.onRequestPermissionsResult(NOTIFICATION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertArrayEquals(clip(), Files.readAllBytes(saved(Environment.DIRECTORY_NOTIFICATIONS, "clip.wav").toPath()));
        defaultSound(RingtoneManager.TYPE_NOTIFICATION, "clip.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, clip());
    }

    @Test
    public void returningWithWriteSettingsGrantContinues() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        choose(ALARM, CLIP);
        ok(latestDialog(R.string.write_settings_permission_request));
        // OK on the write-settings dialog opens the system screen for that permission and waits
        // for its result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Request code 50 with RESULT_OK, now that the permission is allowed, resumes the pending
        // alarm request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertArrayEquals(clip(), Files.readAllBytes(saved(Environment.DIRECTORY_ALARMS, "clip.wav").toPath()));
        defaultSound(RingtoneManager.TYPE_ALARM, "clip.wav", MediaStore.Audio.AudioColumns.IS_ALARM, clip());
    }

    @Test
    public void returningWithoutWriteSettingsGrantDropsTheRequest() {
        // Storage is denied so that a resumed request would show up as a storage permission
        // request. None being recorded proves that the request was dropped.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        choose(ALARM, CLIP);
        ok(latestDialog(R.string.write_settings_permission_request));
        // The cancelled result clears the pending request.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // A grant given afterwards finds no request left to continue.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageIsRefused() {
        // With storage removed, the choice is refused by a toast before anything is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        choose(RINGTONE, CLIP);
        assertEquals("No external storage: unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackBroadcastsError() {
        start();
        Intent[] received = new Intent[1];
        IntentFilter filter = new IntentFilter("com.music.mankirtaulakhsongs.SetRingtoneService.ERROR");
        // An intent filter matches only if it lists every category the intent carries, so the
        // filter adds CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, filter);
        // The service is driven directly with an ASSET item whose file does not exist in the asset
        // folder, so the save fails.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.AUDIO_FOLDER", "Audio465448");
        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.deliver(intent);
        host.pump();
        // The error message names the sound kind, here alarm, and no default is set.
        assertEquals("Unable to set alarm sound",
                received[0].getStringExtra("com.music.mankirtaulakhsongs.SetRingtoneService.MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
