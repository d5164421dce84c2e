// Stand-in for the uni-app runtime's (the host program's) SDK instance: the app's context, and global events
// handed on to whoever plays the host.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class AbsSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> events;

    public AbsSDKInstance(Context context, BiConsumer<String, Map<String, Object>> events) {
        this.context = context;
        this.events = events;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.accept(eventName, params);
    }
}
