package com.eldevel.patient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import com.facebook.soloader.SoLoader;

import org.mockito.Mockito;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the React Native host under Robolectric: the context that native modules get, with the
 * events that JavaScript would receive recorded in order.
 */
public class ReactHost extends ReactApplicationContext {
    /** Each entry is {event name, data}. */
    public final List<Object[]> events = new ArrayList<>();

    public ReactHost(Context base) {
        super(base);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every jsInterface gets this recording emitter, so only callers that expect
        // RCTDeviceEventEmitter can use the result.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            // Modules may emit from other threads, so adds hold the list's lock, as events(name)
            // does when it reads.
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
        };
        return (T) emitter;
    }

    /** The module of that class among those that a package creates, as React Native does. */
    public <T extends NativeModule> T module(ReactPackage reactPackage, Class<T> type) {
        // Modules are created anew on each call; the first one of the type is returned and the
        // rest are dropped.
        for (NativeModule module : reactPackage.createNativeModules(this)) {
            if (type.isInstance(module)) return type.cast(module);
        }
        // Fails the test when the package makes no module of that type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The data of the events of one name, in order. */
    public List<Object> events(String name) {
        // The copy is taken under the lock, so callers can iterate over it while modules keep
        // emitting.
        List<Object> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(name)) found.add(event[1]);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline runs on the wall clock. A condition that already holds returns at once,
        // without idling.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the tasks posted to the main looper, so work handed to the main thread can
            // finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** React Native's maps are native code; JavaScript's side is played by the Java-only ones. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            // Modules then build Java-only maps, and tests can read them back with getString and
            // getInt.
            return new JavaOnlyMap();
        }

        @Implementation
        public static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** React Native's native libraries do not load on a JVM: the host has nothing to load. */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        public static void init(Context context, boolean nativeExopackage) {
        }
    }

    /** The host's React instance: a mock, since its JavaScript engine is native code. */
    @Implements(ReactNativeHost.class)
    public static class ShadowReactNativeHost {
        private ReactInstanceManager instanceManager;

        @Implementation
        public ReactInstanceManager getReactInstanceManager() {
            // One mock per shadow, made on the first call, so repeated calls return the same
            // manager.
            if (instanceManager == null) instanceManager = Mockito.mock(ReactInstanceManager.class);
            return instanceManager;
        }
    }

    /** Records what a promise was settled with. */
    public static class RecordingPromise implements Promise {
        /**
         * The two flags are set separately, so a promise settled both ways shows both.
         */
        public boolean resolved;
        public boolean rejected;
        public Object value;
        public String code;
        public String message;
        public Object userInfo;

        @Override public void resolve(Object value) { resolved = true; this.value = value; }
        @Override public void reject(String code, String message) { fail(code, message, null, null); }
        @Override public void reject(String code, Throwable e) { fail(code, null, e, null); }
        @Override public void reject(String code, String message, Throwable e) { fail(code, message, e, null); }
        @Override public void reject(Throwable e) { fail(null, null, e, null); }
        @Override public void reject(Throwable e, WritableMap map) { fail(null, null, e, map); }
        @Override public void reject(String code, WritableMap map) { fail(code, null, null, map); }
        @Override public void reject(String code, Throwable e, WritableMap map) { fail(code, null, e, map); }
        @Override public void reject(String code, String message, WritableMap map) { fail(code, message, null, map); }
        @Override public void reject(String code, String message, Throwable e, WritableMap map) { fail(code, message, e, map); }
        @Override public void reject(String message) { fail(null, message, null, null); }

        private void fail(String code, String message, Throwable e, WritableMap map) {
            rejected = true;
            this.code = code;
            // The message falls back to the throwable's message and is null when neither is given.
            this.message = message != null ? message : e != null ? e.getMessage() : null;
            // Null for the reject forms that take no map.
            this.userInfo = map;
        }
    }
}
