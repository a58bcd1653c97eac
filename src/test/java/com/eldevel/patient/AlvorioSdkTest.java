package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldevel.patient.alvorio.EldevelAlvorioModule;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import alvorio.sdk.CodeUtils;
import alvorio.sdk.NDFUtils;
import alvorio.sdk.http.NetRestClient;
import alvorio.sdk.http.UserSignServer;

/**
 * Each test points the SDK's static NetRestClient.BASE_URL at a local UserSignServer and puts it
 * back afterwards. The field is shared by every class in the JVM, so a leftover value would send
 * later tests to a stopped server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class AlvorioSdkTest {
    private UserSignServer server;
    private String defaultBaseUrl;

    @Before
    public void startServer() throws Exception {
        server = new UserSignServer("key-1", "secret-1");
        // Saved before it is overwritten, so @After can restore it.
        defaultBaseUrl = NetRestClient.BASE_URL;
        NetRestClient.BASE_URL = server.baseUrl();
    }

    @After
    public void stopServer() {
        // Restored even where a test pointed the URL at its own server, as
        // aBindAnswerWithoutItsDataRejects does.
        NetRestClient.BASE_URL = defaultBaseUrl;
        server.stop();
    }

    @Test
    public void initAndBindGetsTheUserTokenWhileTheKeyCheckFails() {
        EldevelAlvorioModule module = new EldevelAlvorioModule(new ReactHost(RuntimeEnvironment.getApplication()));

        ReactHost.RecordingPromise bound = new ReactHost.RecordingPromise();
        // initAndBind settles its promise on another thread, so the test polls until it is
        // settled.
        module.initAndBind("key-1", "secret-1", "user-1", bound);
        ReactHost.waitFor(() -> bound.resolved || bound.rejected);
        ReadableMap answer = (ReadableMap) bound.value;
        assertEquals("user-1", answer.getString("uuid"));
        assertEquals(32, answer.getString("token").length());
        assertEquals(answer.getString("token"), module.getUserToken());

        // Binding still resolves while the key check fails. That failure only shows a toast and
        // leaves CodeUtils.mPermissionsModle null.
        ReactHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
        assertNull(CodeUtils.mPermissionsModle);

        ReactHost.RecordingPromise refused = new ReactHost.RecordingPromise();
        // A wrong secret is refused by the server. The rejection carries the server's code 1003
        // and its message in userInfo.
        module.initAndBind("key-1", "wrong", "user-1", refused);
        ReactHost.waitFor(() -> refused.resolved || refused.rejected);
        assertTrue(refused.rejected);
        ReadableMap error = (ReadableMap) refused.userInfo;
        assertEquals(1003, error.getInt("code"));
        assertEquals("签名错误", error.getString("message"));
    }

    @Test
    public void aBindAnswerWithoutItsDataRejects() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below reads it back.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is built from the client's own constants, so it matches the request the module
        // sends.
        bare.createContext("/sdk" + NetRestClient.VER + NetRestClient.interface_usersign_isbind, exchange -> {
            // error 0 with no data field: the module has to reject rather than resolve with
            // nothing.
            byte[] body = "{\"error\":0}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        NetRestClient.BASE_URL = "http://127.0.0.1:" + bare.getAddress().getPort() + "/sdk";
        EldevelAlvorioModule module = new EldevelAlvorioModule(new ReactHost(RuntimeEnvironment.getApplication()));
        ReactHost.RecordingPromise bound = new ReactHost.RecordingPromise();
        module.initAndBind("key-1", "secret-1", "user-1", bound);
        ReactHost.waitFor(() -> bound.resolved || bound.rejected);
        // stop(0) closes at once, without waiting for open exchanges.
        bare.stop(0);
        assertTrue(bound.rejected);
    }

    @Test
    public void resultRowsBecomeJsonArraysWithIdsAndPlainValues() throws Exception {
        // Ids restart at 0 in every row. A value is its floats joined with ", ", e.g. {4f, 5f}
        // gives "4.0, 5.0".
        List<List<float[]>> rows = Arrays.asList(
                Arrays.asList(new float[]{1f, 2.5f}, new float[]{3f}),
                Arrays.asList(new float[]{4f, 5f}));
        JSONArray items = NDFUtils.toArray14(rows);
        assertEquals(2, items.length());
        JSONObject second = items.getJSONArray(0).getJSONObject(1);
        assertEquals(1, second.getInt("id"));
        assertEquals("3.0", second.getString("value"));
        JSONObject restarted = items.getJSONArray(1).getJSONObject(0);
        assertEquals(0, restarted.getInt("id"));
        assertEquals("4.0, 5.0", restarted.getString("value"));

        // One object per inner array, with the array's index as its id.
        JSONArray ovAndPreg = NDFUtils.toArrayOVandPREG(new float[][]{{1f, 2.5f}, {3f, 4f}});
        assertEquals(2, ovAndPreg.length());
        assertEquals(1, ovAndPreg.getJSONObject(1).getInt("id"));
        assertEquals("1.0, 2.5", ovAndPreg.getJSONObject(0).getString("value"));
    }
}
