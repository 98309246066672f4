/*
 * Runs the launcher activity under Robolectric as a manual harness, optionally opens another
 * screen and taps a track, then prints the visible texts and saves a PNG of the window. One
 * AudioService is created and registered with the shadow application, so binding with the START
 * action hands out its binder. Started-service intents are drained by hand and passed to that same
 * instance's onStartCommand. The media-player shadow reports every source as 60000 ms long. print
 * walks the view tree depth first.
 */
package com.miritix.boyz;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host here (not a test: run it with
 * {@code mvn -q test -Dtest=ShowApp [-Dscreen=N [-Dtrack=K]]}). It starts the launcher, opens the
 * screen at list position N and taps its track K when asked, prints the texts the window shows and
 * draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShowApp {
    @Test
    public void show() throws Exception {
        // The host's part: Android creates a service when a screen binds it and hands it what is
        // started for it; the media player knows every source (a minute long).
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.miritix.boyz.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keys descriptor sources by their offset alone, e.g. offset 16 becomes "fd@16", so the
        // shadows can match sources opened from assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.screen_list);
            int position = Integer.parseInt(screen);
            // getChildAt counts only the rows that are laid out, so position N must be on screen
            // for the click to reach a row.
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // Built from the recorded intent itself, so any extras the list put on it reach the
            // new screen.
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        String track = System.getProperty("track");
        if (track != null && !track.isEmpty()) {
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            // Position K must already be laid out; otherwise no holder is returned to click.
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(track)).itemView.performClick();
            // Drains every queued service start; only AudioService intents are delivered, each
            // with start id 1, and idling after each lets any follow-up starts queue before the
            // next poll.
            for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                    audio.onStartCommand(started, 0, 1);
                }
                ShadowLooper.idleMainLooper();
            }
            // Advances the clock three seconds so delayed posts within that span run before the
            // window is captured.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // Under the mdpi qualifier one dp is one pixel, so the window is drawn at about 360 by 640
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
