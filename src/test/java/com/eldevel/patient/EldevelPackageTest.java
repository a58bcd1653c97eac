/*
 * Exercises the native modules of EldevelPackage directly, without a running React Native.
 * ReactHost makes each module from the package, and each test reads results straight back from
 * RecordingPromise objects or lambda callbacks once the call returns. Consent stored through
 * EldevelModule gates PushModule: a device token is rejected until consent is true. Other tests
 * cover cropping a generated JPEG along with the crop's error codes, the analytics configuration,
 * opening a file through a content provider, opening network settings, and push channels, stop and
 * resume. Native graphics mode makes Bitmap drawing, JPEG encoding and decoding produce real
 * pixels for the crop checks.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.Base64;

import com.eldevel.reactnative.AnalyticsModule;
import com.eldevel.reactnative.EldevelModule;
import com.eldevel.reactnative.EldevelPackage;
import com.eldevel.reactnative.FileOpenerModule;
import com.eldevel.reactnative.OpenSettingsModule;
import com.eldevel.reactnative.push.PushModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EldevelPackageTest {
    private Application app;
    private ReactHost host;
    /**
     * JUnit makes a new instance of the test class for each test, so each test starts from a fresh
     * package and a fresh host.
     */
    private final EldevelPackage eldevelPackage = new EldevelPackage();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ReactHost(app);
    }

    @Test
    public void consentIsStoredAndLetsPushRegister() {
        EldevelModule eldevel = host.module(eldevelPackage, EldevelModule.class);
        PushModule push = host.module(eldevelPackage, PushModule.class);
        // Push is launched before any token request, so a rejection below comes from missing
        // consent alone.
        push.launch();
        // A one-element array lets the callback lambdas store their first argument, which they
        // cannot do with a plain local variable.
        Object[] answer = new Object[1];

        // Consent is set to false first, so the token request below runs without consent.
        eldevel.setAccept(false, args -> answer[0] = args[0]);
        ReactHost.RecordingPromise before = new ReactHost.RecordingPromise();
        eldevel.isAccepted(before);
        assertEquals(false, before.value);
        ReactHost.RecordingPromise noToken = new ReactHost.RecordingPromise();
        push.getDeviceToken(noToken);
        // Without consent, the token promise is rejected rather than resolved.
        assertTrue(noToken.rejected);

        eldevel.setAccept(true, args -> answer[0] = args[0]);
        // The setAccept callback hands back the value that was stored.
        assertEquals(true, answer[0]);
        ReactHost.RecordingPromise after = new ReactHost.RecordingPromise();
        eldevel.isAccepted(after);
        assertEquals(true, after.value);
        ReactHost.RecordingPromise token = new ReactHost.RecordingPromise();
        push.getDeviceToken(token);
        // Once consent is true, the same push module resolves a non-empty token.
        assertFalse(((String) token.value).isEmpty());
    }

    @Test
    public void startedFlagIsSetAndRead() {
        EldevelModule eldevel = host.module(eldevelPackage, EldevelModule.class);
        Object[] answer = new Object[1];
        // setStarted answers through its callback with the stored flag, and isStarted reads it
        // back through a promise.
        eldevel.setStarted(true, args -> answer[0] = args[0]);
        assertEquals(true, answer[0]);
        ReactHost.RecordingPromise started = new ReactHost.RecordingPromise();
        eldevel.isStarted(started);
        assertEquals(true, started.value);
    }

    private static JavaOnlyMap area(double width, double height) {
        // Builds the width and height map used for each of the four layout parts of a crop
        // request.
        return JavaOnlyMap.of("width", width, "height", height);
    }

    /** A 1000 x 800 orange photo with its top 200 rows black, as base64 JPEG. */
    private static String photo() {
        Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        // A default Paint draws opaque black, which makes the top band dark, in contrast with the
        // orange used by the wide-crop pixel check.
        new Canvas(photo).drawRect(0, 0, 1000, 200, new Paint());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);
    }

    private Bitmap crop(EldevelModule eldevel, JavaOnlyMap request) {
        ReactHost.RecordingPromise cropped = new ReactHost.RecordingPromise();
        // The result is read right after the call, so cropImage must settle the promise before it
        // returns for these checks to see a value.
        eldevel.cropImage(request, cropped);
        byte[] result = Base64.decode((String) cropped.value, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(result, 0, result.length);
    }

    @Test
    public void cropGivesA3000PixelJpegAndRejectsMissingParts() {
        EldevelModule eldevel = host.module(eldevelPackage, EldevelModule.class);
        String data = photo();

        // The 500 x 400 container has the photo's 5:4 shape at half scale. The 250 x 200 layout
        // keeps that shape, and the result is 3000 px wide, so its height is 3000 * 200 / 250 =
        // 2400.
        JavaOnlyMap request = JavaOnlyMap.of("container", area(500, 400), "layout", area(250, 200),
                "top", area(500, 100), "left", area(100, 400), "data", data, "pictureOrientation", 1);
        Bitmap crop = crop(eldevel, request);
        assertEquals(3000, crop.getWidth());
        assertEquals(2400, crop.getHeight());

        // the whole photo: the platform hands back the same bitmap, which stays usable
        Bitmap whole = crop(eldevel, JavaOnlyMap.of("container", area(500, 400), "layout", area(500, 400),
                "top", area(500, 0), "left", area(0, 400), "data", data, "pictureOrientation", 1));
        assertEquals(2400, whole.getHeight());

        // a container wider than the photo: its top and bottom overflow are off screen, as on the preview
        Bitmap wide = crop(eldevel, JavaOnlyMap.of("container", area(500, 200), "layout", area(500, 100),
                "top", area(500, 0), "left", area(0, 200), "data", data, "pictureOrientation", 1));
        assertEquals(600, wide.getHeight());
        assertTrue(Color.red(wide.getPixel(10, 10)) > 150);

        // The index of a part sets the expected rejection code: container 1000, layout 1001, top
        // 1002, left 1003.
        String[] parts = {"container", "layout", "top", "left"};
        for (int i = 0; i < parts.length; i++) {
            // Each iteration clones the valid request, so only one part is null at a time and the
            // base request stays intact.
            JavaOnlyMap missing = JavaOnlyMap.deepClone(request);
            missing.putNull(parts[i]);
            ReactHost.RecordingPromise rejected = new ReactHost.RecordingPromise();
            eldevel.cropImage(missing, rejected);
            assertEquals(String.valueOf(1000 + i), rejected.code);
        }
        JavaOnlyMap empty = JavaOnlyMap.deepClone(request);
        // Image data present but empty is rejected with code 1007, separate from the four
        // missing-part codes.
        empty.putString("data", "");
        ReactHost.RecordingPromise rejected = new ReactHost.RecordingPromise();
        eldevel.cropImage(empty, rejected);
        assertEquals("1007", rejected.code);
    }

    @Test
    public void analyticsRunsOnUmeng() {
        AnalyticsModule analytics = host.module(eldevelPackage, AnalyticsModule.class);
        // The static preInit runs with the application before launch, the order the module is used
        // in.
        AnalyticsModule.preInit(app);
        analytics.launch();
        AnalyticsModule.onResume(Robolectric.buildActivity(Activity.class).setup().get());
        analytics.onPageStart("home");
        analytics.onEvent("scan");
        analytics.onPageEnd("home");
        analytics.profileSignInWithPUID("user-1");
        analytics.profileSignOff();
        // The key and channel are checked on UMConfigure's static fields once the calls above have
        // run.
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey);
        assertEquals("肃医", UMConfigure.sChannel);
    }

    @Test
    public void fileOpenerOpensAnExistingFileThroughTheProviderAndRejectsAMissingOne() throws Exception {
        FileOpenerModule opener = host.module(eldevelPackage, FileOpenerModule.class);
        // The file is written before opening so the first call finds an existing file; "none.pdf"
        // is never created.
        File file = new File(app.getFilesDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4".getBytes());
        }

        ReactHost.RecordingPromise opened = new ReactHost.RecordingPromise();
        opener.open(file.getPath(), "application/pdf", opened);
        // A successful open resolves with this fixed string.
        assertEquals("Open success!!", opened.value);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The viewer gets a content URI from the provider authority below, not a file path.
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.thinmedtech.ckd.provider", started.getData().getAuthority());
        assertEquals("application/pdf", started.getType());

        ReactHost.RecordingPromise missing = new ReactHost.RecordingPromise();
        opener.open(new File(app.getFilesDir(), "none.pdf").getPath(), "application/pdf", missing);
        assertTrue(missing.rejected);
        // A missing file is rejected with code "1".
        assertEquals("1", missing.code);
    }

    @Test
    public void networkSettingsNeedAnActivity() {
        OpenSettingsModule settings = host.module(eldevelPackage, OpenSettingsModule.class);
        Object[] answer = new Object[1];
        settings.openNetworkSettings(args -> answer[0] = args[0]);
        // With no current activity, the callback answers false and nothing is started.
        assertEquals(false, answer[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Once the host has a resumed activity, the settings screen is started from that activity,
        // which is where the started intent is looked up.
        host.onHostResume(activity);
        settings.openNetworkSettings(args -> answer[0] = args[0]);
        assertEquals(true, answer[0]);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pushChannelsTokenStopAndSettings() {
        PushModule push = host.module(eldevelPackage, PushModule.class);
        push.launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] channels = {"eldevel", "eldevel_v3", "eldevel_subscribe"};
        // Each channel must exist after launch and belong to a channel group with the same id.
        for (String id : channels) {
            NotificationChannel channel = manager.getNotificationChannel(id);
            assertNotNull(id, channel);
            assertEquals(id, channel.getGroup());
            assertNotNull(manager.getNotificationChannelGroup(id));
        }

        ReactHost.RecordingPromise before = new ReactHost.RecordingPromise();
        push.getDeviceToken(before);
        assertTrue(before.rejected);
        // The static overload stores consent with only a Context, without going through the
        // module.
        EldevelModule.setAccept(app, true);
        ReactHost.RecordingPromise after = new ReactHost.RecordingPromise();
        push.getDeviceToken(after);
        assertTrue(after.resolved);
        assertFalse(((String) after.value).isEmpty());

        // Stopping and resuming are read back through pushStopped, true and then false.
        push.stopPush();
        ReactHost.RecordingPromise stopped = new ReactHost.RecordingPromise();
        push.pushStopped(stopped);
        assertEquals(true, stopped.value);
        push.resumePush();
        ReactHost.RecordingPromise resumed = new ReactHost.RecordingPromise();
        push.pushStopped(resumed);
        assertEquals(false, resumed.value);

        push.goToAppNotificationSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The notification settings intent names this app through the package extra.
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
