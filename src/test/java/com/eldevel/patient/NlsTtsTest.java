/*
 * Tests the speech module from EldevelNlsTtsPackage the way JavaScript uses it: it adds a
 * listener, starts a session with a key, token, voice and text, and collects the "nlsTtsEvent"
 * actions through ReactHost. Playback finishes asynchronously, so the tests poll with
 * ReactHost.waitFor before checking the sequence. The second test also checks that pause and
 * resume each send an event while a listener is registered, and that nothing is sent after
 * removeListeners.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldevel.reactnative.nlstts.EldevelNlsTtsModule;
import com.eldevel.reactnative.nlstts.EldevelNlsTtsPackage;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class NlsTtsTest {
    private ReactHost host;
    private EldevelNlsTtsModule tts;

    @Before
    public void setUp() {
        host = new ReactHost(RuntimeEnvironment.getApplication());
        tts = host.module(new EldevelNlsTtsPackage(), EldevelNlsTtsModule.class);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Object event : host.events("nlsTtsEvent")) actions.add(((ReadableMap) event).getString("action"));
        return actions;
    }

    @Test
    public void aTextIsPlayedToTheEndAndTheSessionReleased() {
        tts.addListener("nlsTtsEvent");
        tts.initAndPlay("app-key", "token", "xiaoyun", "您的检测结果已生成");
        ReactHost.waitFor(() -> actions().size() >= 4);
        // Each initAndPlay starts with a "destroy" event before "play", and ends with another
        // "destroy" after "over".
        assertEquals(List.of("destroy", "play", "over", "destroy"), actions());
    }

    @Test
    public void anEmptyTokenGivesAnErrorAndPauseAndResumeAreTold() {
        tts.addListener("nlsTtsEvent");
        tts.initAndPlay("app-key", "", "xiaoyun", "你好");
        ReactHost.waitFor(() -> actions().contains("error"));
        // Index 1, because the initial "destroy" event comes first.
        ReadableMap error = (ReadableMap) host.events("nlsTtsEvent").get(1);
        assertEquals("error", error.getString("action"));
        assertEquals("token is empty", error.getString("message"));
        assertFalse(error.getInt("code") == 0);

        tts.pause();
        tts.resume();
        // Pause and resume are each reported, as "pause" and then "play".
        assertEquals(List.of("destroy", "error", "pause", "play"), actions());

        tts.removeListeners(1);
        tts.pause();
        tts.destroy();
        // With the listener removed, pause and destroy add no events, so the count stays at four.
        assertEquals(4, actions().size());
    }
}
