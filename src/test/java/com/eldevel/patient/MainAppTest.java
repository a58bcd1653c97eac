/*
 * Tests how the app is put together: the package list MainApplication gives React Native,
 * MainActivity hosting the React root view, and the paths by which push tokens, tapped
 * notifications, payment results and analytics setup reach JavaScript or the libraries. Modules
 * are created from every package that is not a TurboReactPackage against a ReactHost, and anything
 * sent to JavaScript is read back with host.events. Much of the delivery is posted to the main
 * looper, so tests advance it with idle before checking. Token and notification events depend on
 * order: consent, push launch, a running MainActivity and the started flag set from JavaScript.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.eldevel.patient.rnAlipay.RNAlipayModule;
import com.eldevel.patient.wxapi.RNWechatModule;
import com.eldevel.patient.wxapi.WXPayEntryActivity;
import com.eldevel.reactnative.EldevelModule;
import com.eldevel.reactnative.activity.BaseActivity;
import com.eldevel.reactnative.push.PushModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class MainAppTest {
    private MainApplication app;
    private ReactHost host;

    @Before
    public void setUp() {
        // The cast requires the test application to be MainApplication.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        host = new ReactHost(app);
    }

    /** The packages that MainApplication hands React Native. */
    static List<ReactPackage> packages(MainApplication app) {
        // Calls getPackages by reflection on the app's React Native host, so the tests see the
        // same package list React Native uses.
        return ReflectionHelpers.callInstanceMethod(app.getReactNativeHost(), "getPackages");
    }

    /** The modules that React Native makes of the app's packages, by name. */
    static <T extends NativeModule> T module(List<NativeModule> modules, Class<T> type) {
        // Returns the first module of the given type, or fails the test with the missing type's
        // name.
        for (NativeModule module : modules) if (type.isInstance(module)) return type.cast(module);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private List<NativeModule> createModules() {
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages(app)) {
            // Turbo packages are skipped here; their modules are only listed by ReactModuleInfo,
            // as the first test checks.
            if (!(reactPackage instanceof TurboReactPackage)) modules.addAll(reactPackage.createNativeModules(host));
        }
        return modules;
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mainActivityHostsTheReactRootAndEveryPackageMakesItsModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout rnLayout = activity.findViewById(R.id.rnLayout);
        assertTrue(rnLayout.getChildAt(0) instanceof ReactRootView);

        Set<String> names = new HashSet<>();
        for (ReactPackage reactPackage : packages(app)) {
            if (reactPackage instanceof TurboReactPackage) {
                for (ReactModuleInfo info : ((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().values()) {
                    // HashSet.add returns false for a name already seen, so any module name
                    // appearing twice across packages fails with that name.
                    assertTrue(info.name(), names.add(info.name()));
                }
                continue;
            }
            List<NativeModule> modules = reactPackage.createNativeModules(host);
            // Each package that is not Turbo must make at least one module; the failure message
            // names the package class.
            assertFalse(reactPackage.getClass().getSimpleName(), modules.isEmpty());
            for (NativeModule module : modules) assertTrue(module.getName(), names.add(module.getName()));
            // View managers are created only to show that this does not throw.
            reactPackage.createViewManagers(host);
        }
        assertTrue(names.containsAll(List.of("Eldevel", "Analytics", "FileOpener", "OpenSettings", "Push",
                "EldevelAlvorio", "RNWechat", "RNEldevelNlsTts", "RNAlipay")));
    }

    @Test
    public void theTokenAndATappedNotificationReachJavaScriptOnceStarted() throws Exception {
        List<NativeModule> modules = createModules();
        EldevelModule eldevel = module(modules, EldevelModule.class);
        // The started flag is false at first, so events must be held rather than sent to
        // JavaScript.
        eldevel.setStarted(false, null);
        eldevel.setAccept(true, null);
        module(modules, PushModule.class).launch();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // About a second after launch the token arrives as the next started activity intent,
        // carrying the token extra.
        idle(1000);
        Intent tokenIntent = shadowOf(app).getNextStartedActivity();
        String token = tokenIntent.getStringExtra(BaseActivity.INTENT_DEVICE_TOKEN);
        assertFalse(token.isEmpty());
        // Handing that intent to the running MainActivity as a new intent is how the token reaches
        // it.
        main.newIntent(tokenIntent);
        idle(500);
        // Nothing is sent while the started flag is false.
        assertTrue(host.events("sendEvent").isEmpty());

        eldevel.setStarted(true, null);
        idle(500);
        // Setting started to true releases the held token, and it is the first "sendEvent".
        ReadableMap tokenEvent = (ReadableMap) host.events("sendEvent").get(0);
        assertEquals("token", tokenEvent.getString("action"));
        assertEquals(token, tokenEvent.getString("body"));

        // The flat n_extras object becomes the event body, and its "page" and "id" are checked
        // below.
        JSONObject payload = new JSONObject().put("msg_id", "7").put("rom_type", 0).put("n_title", "复诊提醒")
                .put("n_extras", new JSONObject().put("page", "report").put("id", "42"));
        Intent tap = new Intent(app, PushOpenActivity.class).putExtra("JMessageExtra", payload.toString());
        // PushOpenActivity takes the tapped notification's extras and forwards them as a started
        // intent, which is passed on to MainActivity just as the token was.
        Robolectric.buildActivity(PushOpenActivity.class, tap).setup();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        main.newIntent(forwarded);
        idle(500);
        ReadableMap tapEvent = (ReadableMap) host.events("sendEvent").get(1);
        assertEquals("notification", tapEvent.getString("action"));
        assertEquals("report", tapEvent.getMap("body").getString("page"));
        assertEquals("42", tapEvent.getMap("body").getString("id"));
        // The tap also counts one opening in the "jpush" preferences.
        assertEquals(1, app.getSharedPreferences("jpush", 0).getInt("opened_count", 0));

        // extras that are no flat JSON object are dropped, and the app goes on
        main.newIntent(new Intent(app, MainActivity.class).putExtra(BaseActivity.INTENT_PUSH_MESSAGE, "{\"page\":{\"id\":1}}"));
        idle(500);
        // Still two events: the nested payload added nothing and raised nothing.
        assertEquals(2, host.events("sendEvent").size());
    }

    @Test
    public void theTokenIsSentWhenConsentComesWhileTheActivityIsPaused() {
        List<NativeModule> modules = createModules();
        EldevelModule eldevel = module(modules, EldevelModule.class);
        eldevel.setAccept(false, null);
        // Consent is given while MainActivity is paused, and push is launched before it resumes.
        // The token must still arrive once the activity is back.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        eldevel.setAccept(true, null);
        module(modules, PushModule.class).launch();
        main.resume();
        idle(1000);
        Intent tokenIntent = shadowOf(app).getNextStartedActivity();
        assertFalse(tokenIntent.getStringExtra(BaseActivity.INTENT_DEVICE_TOKEN).isEmpty());
    }

    @Test
    public void titleBarIsHiddenAndShownOnMainActivity() {
        EldevelModule eldevel = module(createModules(), EldevelModule.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object controller = activity.getWindow().getInsetsController();
        eldevel.hideTitleBar();
        // A short idle runs any main-thread work the call posted before the requested state is
        // read.
        idle(10);
        int hidden = ReflectionHelpers.callInstanceMethod(controller, "getRequestedVisibleTypes");
        // Hidden means no system-bar bit is left in the requested visible types; shown means all
        // of them are set.
        assertEquals(0, hidden & WindowInsets.Type.systemBars());
        eldevel.showTitleBar();
        idle(10);
        int shown = ReflectionHelpers.callInstanceMethod(controller, "getRequestedVisibleTypes");
        assertEquals(WindowInsets.Type.systemBars(), shown & WindowInsets.Type.systemBars());
    }

    @Test
    public void onCreatePreInitialisesAnalyticsWithTheManifestKey() {
        // The static fields are cleared first, so the assertions can only pass if onCreate sets
        // them again.
        UMConfigure.sAppkey = null;
        UMConfigure.sChannel = null;
        app.onCreate();
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey);
        assertEquals("肃医", UMConfigure.sChannel);
    }

    @Test
    public void wechatPaymentResultReachesJavaScriptWhileListened() {
        RNWechatModule wechat = module(createModules(), RNWechatModule.class);
        ReactHost.RecordingPromise noActivity = new ReactHost.RecordingPromise();
        wechat.createWXAPI("wx0123456789", noActivity);
        // With no current activity, creating the API is rejected.
        assertTrue(noActivity.rejected);

        host.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ReactHost.RecordingPromise created = new ReactHost.RecordingPromise();
        wechat.createWXAPI("wx0123456789", created);
        // With an activity, the promise resolves, here with false.
        assertEquals(false, created.value);

        // Events go to JavaScript only while a listener is registered.
        wechat.addListener("onWechat");
        Robolectric.buildActivity(WXPayEntryActivity.class, payResult(-2)).setup();
        ReadableMap event = (ReadableMap) host.events("onWechat").get(0);
        assertEquals("pay_resp", event.getString("action"));
        // The code from the response bundle, -2 here, is passed on unchanged in a "pay_resp"
        // event.
        assertEquals(-2, event.getInt("code"));

        wechat.removeListeners(1);
        Robolectric.buildActivity(WXPayEntryActivity.class, payResult(0)).setup();
        // After removeListeners(1), the second payment result is not sent, so the count stays at
        // one.
        assertEquals(1, host.events("onWechat").size());
    }

    /** A payment result as WeChat hands it back: the response's bundle and WeChat's message checks. */
    private Intent payResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx201410272009395522657a690389285100";
        Bundle bundle = new Bundle();
        // toBundle writes the response fields into the bundle, which becomes the intent's extras.
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=wx0123456789";
        int sdkVersion = 0x27000D00;
        // The same content, version and package values appear both in their own extras and as the
        // arguments for the checksum extra, so they change together.
        return new Intent(app, WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
    }

    @Test
    public void alipayH5CallsBackWithTheSdkResultCode() {
        RNAlipayModule alipay = module(createModules(), RNAlipayModule.class);
        host.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Object[] result = new Object[2];
        alipay.alipayH5("https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assign_target=invoke_1"
                + "&alipay_exterface_invoke_assign_sign=_a_b", args -> {
            result[0] = args[0];
            result[1] = args[1];
        });
        // Polls until the callback has set its second argument, since it may arrive after alipayH5
        // returns.
        ReactHost.waitFor(() -> result[1] != null);
        // 4000: the payment failed; with no Alipay app or network nothing is paid here.
        assertEquals("4000", result[1]);
    }
}
