/*
 * Runs the app on Robolectric as a console demo. It starts the song server, boots the main
 * activity twice through AppHost and prints what each start shows, saving a PNG of the first. The
 * first screen is destroyed before the second starts. A local receiver registered in between
 * records which playlist file the second start loads. print() pins the window at 480 by 800, lays
 * it out and reads the title, rows, visible controls and track line. NATIVE graphics mode lets the
 * decor view draw real pixels.
 */
package com.music.mankirtaulakhsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import songserver.SongServer;

/**
 * The start command (`mvn -q test -Dtest=StartApp`): boots the app from its manifest, prints what
 * the main screen shows and writes target/main-screen.png; then stops the screen and starts it
 * again, which reads the playlist saved by the first start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server stays up across both starts and is stopped in finally even if a print throws.
        SongServer server = SongServer.start(8765);
        try {
            AppHost host = new AppHost();
            ActivityController<Audio465448> first = host.startMain();
            print("First start", first.get(), "target/main-screen.png");
            // Destroying and pumping lets the first screen finish its teardown, including saving
            // the playlist that the second start reads.
            first.pause().stop().destroy();
            host.pump();
            StringBuilder loaded = new StringBuilder();
            IntentFilter filter = new IntentFilter(Audio465448_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before the second start so that its playlist-loaded broadcast is caught.
            // The file name is appended to loaded.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loaded.append(intent.getStringExtra(Audio465448_PlaylistManager.EXTRA_FILENAME));
                }
            }, filter);
            ActivityController<Audio465448> second = host.startMain();
            print("Second start (playlist loaded from " + loaded + ")", second.get(), null);
        } finally {
            server.stop();
        }
    }

    static void print(String heading, Audio465448 activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs pin the decor view to 480 by 800 whatever the emulated display is, so the
        // rows and the screenshot have a fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + heading);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are printed, numbered from 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        StringBuilder controls = new StringBuilder("Controls shown:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar}) {
            // Each control is listed by its resource entry name, and only while VISIBLE.
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                controls.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);
        System.out.println("Track: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // A null path, as for the second start, skips the screenshot.
        if (png != null) {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }

    private static CharSequence text(Audio465448 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
