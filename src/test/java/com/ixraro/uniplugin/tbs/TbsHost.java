/*
 * Lets TbsModule be driven from a command line. main joins its arguments with newlines into a
 * system property and runs this class through JUnit, so AppRunner builds the Robolectric
 * environment before run reads the property back. run treats each argument as a method name, takes
 * the next argument as JSON for each non-callback parameter, and idles the main looper while
 * waiting for callbacks. The other tests share join and idle, and AppTest shares startActivity.
 */
package com.ixraro.uniplugin.tbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * The uni-app host's part, played under Robolectric: joins TbsModule to an AbsSDKInstance over the app's context,
 * calls each @UniJSMethod named on the command line (with the JSON argument that follows where the method takes
 * one) or starts each activity named by its class, and prints what comes back, a JSON line each.
 */
@RunWith(TbsHost.AppRunner.class)
public class TbsHost {
    public static void main(String[] args) {
        System.setProperty("tbs.host.calls", String.join("\n", args));
        // The exit code is 0 only when the JUnit run succeeded.
        System.exit(new JUnitCore().run(TbsHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Runs on the app's own resources apk, without the tests' assets. */
    public static class AppRunner extends RobolectricTestRunner {
        public AppRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = super.getBuildSystemApiProperties();
            // Renames test.ap_ to app.ap_ in the resource apk path; a path without test.ap_ is
            // left unchanged.
            properties.setProperty("android_resource_apk",
                    properties.getProperty("android_resource_apk").replace("test.ap_", "app.ap_"));
            return properties;
        }
    }

    static TbsModule join(Context context, BiConsumer<String, Map<String, Object>> events) {
        TbsModule module = new TbsModule();
        module.mUniSDKInstance = new AbsSDKInstance(context, events);
        return module;
    }

    static void idle(long millis) throws InterruptedException {
        // Runs every task queued on Robolectric's paused main looper, then sleeps so background
        // threads can queue more.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TbsModule module = join(context,
                (name, params) -> System.out.println("event " + name + " " + JSON.toJSONString(params)));
        String[] calls = System.getProperty("tbs.host.calls").split("\n");
        for (int i = 0; i < calls.length; i++) {
            String name = calls[i];
            Method method = null;
            // Overloads are not told apart: the last annotated method with this name in getMethods
            // order wins.
            for (Method m : TbsModule.class.getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                    method = m;
                }
            }
            // Any name that is not an annotated module method is taken as an activity class name.
            if (method == null) {
                System.out.println("activity " + name + " " + startActivity(context, name));
                continue;
            }
            boolean[] answered = {false};
            UniJSCallback callback = data -> {
                answered[0] = true;
                System.out.println("callback " + name + " " + JSON.toJSONString(data));
            };
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int p = 0; p < types.length; p++) {
                // Each non-callback parameter consumes the next argument as a JSON object, and i
                // advances so the outer loop skips it. For example, install followed by
                // {"path":"a"} passes that object and the callback. If the argument is missing at
                // the end, an ArrayIndexOutOfBoundsException is thrown.
                arguments[p] = types[p] == UniJSCallback.class ? callback : JSON.parseObject(calls[++i]);
            }
            Object result = method.invoke(module, arguments);
            if (method.getReturnType() != void.class) {
                System.out.println("return " + name + " " + JSON.toJSONString(result));
            }
            // Only methods taking a callback are waited on: up to 2400 rounds of 50 ms, about two
            // minutes, ending once the callback fires.
            for (int wait = 0; wait < 2400 && !answered[0] && Arrays.asList(types).contains(UniJSCallback.class);
                    wait++) {
                idle(50);
            }
        }
        // After the last call, about three more seconds of idling lets late events print.
        for (int wait = 0; wait < 30; wait++) {
            idle(100); // events the SDK sends from its own thread
        }
    }

    static String startActivity(Context context, String className) throws ClassNotFoundException {
        Intent intent = new Intent().setComponent(new ComponentName(context, className));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return "{\"err\":\"not in the manifest\"}";
        }
        // setup drives create, start and resume, so an activity that finishes in onCreate reports
        // isFinishing as true.
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup().get();
        JSONObject answer = new JSONObject();
        answer.put("finished", activity.isFinishing());
        answer.put("resultCode", shadowOf(activity).getResultCode());
        return answer.toJSONString();
    }
}
