package com.miritix.boyz;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service (being written: the playback part follows).
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private final IBinder binder = new ServiceBinder<AudioService>(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
