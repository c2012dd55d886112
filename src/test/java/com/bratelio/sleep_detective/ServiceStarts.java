package com.bratelio.sleep_detective;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric lists bound and started services together; this shadow (robolectric.properties)
 * keeps the intents that were really started, which Android alone hands to onStartCommand.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceStarts extends ShadowContextImpl {
    static final List<Intent> STARTED = new ArrayList<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        STARTED.add(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        STARTED.add(service);
        return super.startForegroundService(service);
    }
}
