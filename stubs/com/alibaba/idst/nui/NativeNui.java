/*
 * Stand-in for the speech engine of Alibaba's NUI SDK (com.alibaba.idst.nui.NativeNui), whose
 * native library and cloud cannot be had here. It works from its input: tts_initialize reads
 * app_key, token and workspace from the init JSON; startTts, on a worker thread, reports
 * TTS_EVENT_START, then 16 kHz 16-bit mono PCM, a 100 ms tone for each character of the text, one
 * chunk a character, then TTS_EVENT_END. Without an app key or token it reports TTS_EVENT_ERROR
 * and sets error_msg instead. It speaks no words.
 */
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeNui {
    public static final int SUCCESS = 0;
    /** The init JSON could not be read. */
    public static final int ERROR_INIT_PARAMS = 140001;
    /** No app key or token: the engine is not authorised. */
    public static final int ERROR_NO_AUTH = 144002;
    public static final int ERROR_NOT_INITIALIZED = 140002;

    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_CHARACTER = SAMPLE_RATE / 10;

    private final Map<String, String> params = new ConcurrentHashMap<>();
    private volatile INativeTtsCallback callback;
    private volatile Thread worker;
    private String appKey = "";
    private String token = "";

    public NativeNui(Constants.ModeType mode) {
    }

    public int tts_initialize(INativeTtsCallback callback, String initParams, Constants.LogLevel level, boolean saveLog) {
        this.callback = callback;
        try {
            JSONObject init = new JSONObject(initParams);
            appKey = init.optString("app_key");
            token = init.optString("token");
            params.put("workspace", init.optString("workspace"));
            return SUCCESS;
        } catch (JSONException e) {
            params.put("error_msg", "init params are not JSON: " + e.getMessage());
            return ERROR_INIT_PARAMS;
        }
    }

    public int setparamTts(String name, String value) {
        params.put(name, value);
        return SUCCESS;
    }

    public String getparamTts(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public int getUtf8CharsNum(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public int startTts(String priority, String taskId, String text) {
        INativeTtsCallback target = callback;
        if (target == null) return ERROR_NOT_INITIALIZED;
        worker = new Thread(() -> synthesize(target, taskId, text == null ? "" : text), "nui-tts");
        worker.start();
        return SUCCESS;
    }

    private void synthesize(INativeTtsCallback target, String taskId, String text) {
        if (appKey.isEmpty() || token.isEmpty()) {
            params.put("error_msg", appKey.isEmpty() ? "app_key is empty" : "token is empty");
            target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR, taskId, ERROR_NO_AUTH);
            return;
        }
        target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, taskId, SUCCESS);
        int[] characters = text.codePoints().toArray();
        for (int character : characters) {
            if (Thread.currentThread().isInterrupted()) {
                target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, taskId, SUCCESS);
                return;
            }
            target.onTtsDataCallback("", 0, tone(220 + character % 24 * 20));
            target.onTtsVolCallback(50);
        }
        target.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, taskId, SUCCESS);
    }

    /** 100 ms of a sine tone, little-endian 16-bit samples. */
    private static byte[] tone(double frequency) {
        byte[] pcm = new byte[SAMPLES_PER_CHARACTER * 2];
        for (int i = 0; i < SAMPLES_PER_CHARACTER; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public int cancelTts(String taskId) {
        Thread running = worker;
        if (running != null) running.interrupt();
        return SUCCESS;
    }

    public int release() {
        cancelTts(null);
        callback = null;
        worker = null;
        return SUCCESS;
    }
}
