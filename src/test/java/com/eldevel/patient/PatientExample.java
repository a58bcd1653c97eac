package com.eldevel.patient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldevel.patient.alvorio.EldevelAlvorioModule;
import com.eldevel.reactnative.EldevelModule;
import com.eldevel.reactnative.push.PushModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import alvorio.sdk.http.NetRestClient;
import alvorio.sdk.http.UserSignServer;

/**
 * The start, as a person would see it: Android launches MainActivity (and so MainApplication),
 * and this example plays the React Native host around it: it makes the modules and view managers
 * of MainApplication's packages, resumes the host with the activity, makes a few calls as the
 * JavaScript app does, and prints what JavaScript receives. The vendor's user-binding server is
 * its stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class PatientExample {

    @Test
    public void run() throws Exception {
        // This key and secret must match the ones passed to initAndBind below, since the server
        // answers 1001 for another appkey and 1003 for a sign made from another secret.
        UserSignServer server = new UserSignServer("demo-key", "demo-secret");
        // BASE_URL is a static field and is not restored here, so it keeps this port after the
        // example ends.
        NetRestClient.BASE_URL = server.baseUrl();
        try {
            // setup() runs create, start and resume, so MainApplication already exists on the next
            // line.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainApplication app = (MainApplication) main.get().getApplication();
            ReactHost host = new ReactHost(app);

            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : MainAppTest.packages(app)) {
                // Packages of this type are only printed; their modules are not made.
                if (reactPackage instanceof TurboReactPackage) {
                    System.out.println("package " + reactPackage.getClass().getSimpleName() + " (React Native's own)");
                    continue;
                }
                // Each package's createNativeModules runs once and these instances are kept, so
                // every later call reaches the same module objects and their state.
                List<NativeModule> created = reactPackage.createNativeModules(host);
                modules.addAll(created);
                for (NativeModule module : created) System.out.println("module " + module.getName());
                for (ViewManager<?, ?> manager : reactPackage.createViewManagers(host)) {
                    System.out.println("view " + manager.getName());
                }
            }
            // Resumed before any call, so getCurrentActivity returns this activity to modules that
            // need one.
            host.onHostResume(main.get());

            EldevelModule eldevel = MainAppTest.module(modules, EldevelModule.class);
            eldevel.setAccept(true, args -> System.out.println("Eldevel.setAccept -> " + args[0]));
            MainAppTest.module(modules, PushModule.class).launch();
            eldevel.setStarted(true, args -> System.out.println("Eldevel.setStarted -> " + args[0]));
            // Advances the main looper's clock one second and runs the tasks posted for that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // getNextStartedActivity takes the intent of an activity the calls started; it is
            // delivered to the same MainActivity, and null means none was started.
            Intent relaunch = shadowOf(app).getNextStartedActivity();
            if (relaunch != null) main.newIntent(relaunch);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            ReactHost.RecordingPromise bound = new ReactHost.RecordingPromise();
            MainAppTest.module(modules, EldevelAlvorioModule.class).initAndBind("demo-key", "demo-secret", "user-1", bound);
            // Polls every 20 ms, idling the looper, and fails after 30 s if the promise never
            // settles.
            ReactHost.waitFor(() -> bound.resolved || bound.rejected);
            // userInfo is the map given to reject, which is null for the reject forms that take
            // none.
            System.out.println("EldevelAlvorio.initAndBind -> " + (bound.resolved ? bound.value : "rejected " + bound.userInfo));

            // Each entry is {name, data} in emit order, as recorded by ReactHost's emitter.
            for (Object[] event : host.events) System.out.println("event " + event[0] + " " + event[1]);
        } finally {
            // stop(0) closes the server at once, so its port does not outlive the example.
            server.stop();
        }
    }
}
