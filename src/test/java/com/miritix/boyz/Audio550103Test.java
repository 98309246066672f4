/*
 * Drives Audio550103_StreamMetadataListener directly, with no network. Its onError must remember
 * the failed URI only for an HTTP error, and onMetadata(null) must clear the pending track and
 * show the info dialog with the item's own title and description.
 */
package com.miritix.boyz;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What only Audio550103 has: its stream-status callback class {@code Audio550103_StreamMetadataListener}. */
@RunWith(RobolectricTestRunner.class)
public class Audio550103Test {
    @Test
    public void streamStatusCallbackShowsTheTrackInfoAndKeepsOnlyLastingFailures() {
        Audio550103 screen = Robolectric.buildActivity(Audio550103.class).setup().get();
        AudioItem item = new AudioItem("Radio", "About it", "http://127.0.0.1:9/live", AudioItem.Source.STREAM);
        screen.pendingTrack = item;
        Audio550103_StreamMetadataListener callback = new Audio550103_StreamMetadataListener(screen, item);

        // -2 is StreamMetadataTask.STATUS_IO_ERROR and leaves lastFailedUri unset; -3 is
        // STATUS_HTTP_ERROR and records it.
        callback.onError("http://127.0.0.1:9/live", -2);
        assertNull(screen.lastFailedUri);
        callback.onError("http://127.0.0.1:9/live", -3);
        assertEquals("http://127.0.0.1:9/live", screen.lastFailedUri);

        // This is the null result the task sends after any failure.
        callback.onMetadata(null);
        ShadowLooper.idleMainLooper();
        assertNull(screen.pendingTrack);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("About it", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
