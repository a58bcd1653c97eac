/*
 * React Native module that synthesises text to speech with the NativeNui engine and plays it,
 * reporting progress to JS as "nlsTtsEvent" events carrying an "action" field. initAndPlay tears
 * down any earlier session, makes a new AudioPlayer and engine, and starts one task; the engine's
 * callbacks feed audio chunks into the player and signal start, end and errors. When the player
 * runs dry after the end signal, onOver emits "over" and destroys the session. Events reach JS
 * only while listeners are counted by addListener and removeListeners. The static onPause and
 * onDestroy reach the newest instance.
 */
package com.eldevel.reactnative.nlstts;

import androidx.annotation.NonNull;

import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeTtsCallback;
import com.alibaba.idst.nui.NativeNui;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@ReactModule(name = EldevelNlsTtsModule.NAME)
public class EldevelNlsTtsModule extends ReactContextBaseJavaModule {
  public static final String NAME = "RNEldevelNlsTts";
  private static final String TAG = EldevelNlsTtsModule.class.getName();

  /**
   * Holds the newest module, so a reloaded React context replaces the old one. It is null until a
   * module is made.
   */
  private static EldevelNlsTtsModule INSTANCE;
  private final ReactApplicationContext reactContext;
  private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
  /**
   * The model work directory, sent to the engine as "workspace".
   */
  private final String assetPath;
  private boolean assetOk = false;
  /**
   * The number of JS listeners; sendEvent drops events while it is zero.
   */
  private int listenerCount = 0;
  /**
   * audioPlayer and nativeNui form one session; initAndPlay replaces both and destroy() nulls
   * both, so callbacks that come later check for null.
   */
  private AudioPlayer audioPlayer;
  private NativeNui nativeNui;
  /**
   * Kept after destroy(), so it holds the last task's id until the next task starts.
   */
  private String taskId;

  /**
   * A failed asset copy is only logged; construction still finishes.
   */
  public EldevelNlsTtsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    final String workPath = CommonUtils.getModelPath(reactContext.getApplicationContext());
    LogHelper.i(TAG, "workpath = " + workPath);
    this.assetPath = workPath;
    INSTANCE = this;
    if (CommonUtils.copyAssetsData(reactContext.getApplicationContext())) {
      assetOk = true;
      LogHelper.i(TAG, "copy assets data done");
    } else {
      assetOk = false;
      LogHelper.i(TAG, "copy assets failed");
    }
  }

  @NonNull
  @Override
  public String getName() {
    LogHelper.i(TAG, "getName");
    return NAME;
  }

  /**
   * Does nothing until a module has been made.
   */
  public static void onPause() {
    LogHelper.i(TAG, "onPause");
    if (INSTANCE != null) INSTANCE.pause();
  }

  public static void onDestroy() {
    LogHelper.i(TAG, "onDestroy");
    if (INSTANCE != null) INSTANCE.destroy();
  }

  /**
   * Session setup runs in order: destroy() releases any old player thread and engine, then the
   * player is made before the engine is initialised because the engine's start and data callbacks
   * use it.
   */
  @ReactMethod
  public void initAndPlay(String appKey, String accessToken, String fontName, String text) {
    LogHelper.i(TAG, "appKey: " + appKey);

    final AudioPlayerCallback audioPlayerCallback = new AudioPlayerCallback() {
      @Override
      public void onPlay() {
        event("play");
      }

      @Override
      public void onPause() {
        event("pause");
      }

      // JS sees "over" and then "destroy", since destroy() emits its own event.
      @Override
      public void onOver() {
        event("over");
        destroy();
      }

      private void event(String action) {
        WritableMap param = Arguments.createMap();
        param.putString("action", action);
        sendEvent(param);
      }
    };

    final INativeTtsCallback ttsCallback = new INativeTtsCallback() {
      @Override
      public void onTtsEventCallback(INativeTtsCallback.TtsEvent event, String taskId, int retCode) {
        LogHelper.i(TAG, "tts event:" + event + " task id " + taskId + " ret " + retCode);
        switch (event) {
          // Starting playback here also starts the player thread on the first task of this player.
          case TTS_EVENT_START:
            LogHelper.i(TAG, "play start");
            if (audioPlayer != null) audioPlayer.play();
            break;
          // The engine has sent all data; the player still plays what is queued before firing
          // onOver.
          case TTS_EVENT_END:
            LogHelper.i(TAG, "play end");
            if (audioPlayer != null) audioPlayer.setFinishedSend(true);
            break;
          // These go through the module methods, so JS also gets "pause" or "play" events.
          case TTS_EVENT_PAUSE:
            pause();
            break;
          case TTS_EVENT_RESUME:
            resume();
            break;
          case TTS_EVENT_ERROR:
            // The message text is read back from the engine.
            String errmsg = nativeNui.getparamTts("error_msg");
            LogHelper.e(TAG, "TTS_EVENT_ERROR error_code:" + retCode + " errmsg:" + errmsg);
            WritableMap param = Arguments.createMap();
            param.putString("action", "error");
            param.putInt("code", retCode);
            // 144003 is reported as an expired authorization
            if (retCode == 144003) {
              param.putString("message", "授权码已过期");
            } else {
              param.putString("message", errmsg);
            }
            sendEvent(param);
            break;
        }
      }

      @Override
      public void onTtsDataCallback(String info, int infolen, byte[] data) {
        if (info.length() > 0) {
          LogHelper.i(TAG, "onTtsDataCallback info: " + info);
        }
        // Chunks that arrive after destroy() find no player and are dropped.
        if (data != null && data.length > 0 && audioPlayer != null) {
          audioPlayer.offerPlayData(data);
        }
      }

      @Override
      public void onTtsVolCallback(int vol) {
      }
    };

    // This emits "destroy" to JS even when no session existed.
    destroy();
    audioPlayer = new AudioPlayer(audioPlayerCallback);
    nativeNui = new NativeNui(Constants.ModeType.MODE_TTS);
    String initParam = this.genTicket(appKey, accessToken, assetPath);
    int ret = nativeNui.tts_initialize(ttsCallback,
      initParam, Constants.LogLevel.LOG_LEVEL_ERROR, false);
    // A failed initialisation is told to JS as an error and nothing is synthesised.
    if (ret != 0) {
      // taskId still holds the previous task's id or null here, since a new one is made only after
      // initialisation succeeds; it is only logged.
      ttsCallback.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR, taskId, ret);
      return;
    }
    nativeNui.setparamTts("font_name", fontName);
    // texts longer than 300 UTF-8 chars use tts_version "1"
    if (nativeNui.getUtf8CharsNum(text) > 300) {
      nativeNui.setparamTts("tts_version", "1");
    } else {
      nativeNui.setparamTts("tts_version", "0");
    }
    // A UUID without hyphens, 32 hex characters.
    taskId = UUID.randomUUID().toString().replace("-", "");
    nativeNui.startTts("1", taskId, text);
  }

  /**
   * The player is released before the task is cancelled, so no more audio is written. With no
   * session active, only the "destroy" event is sent.
   */
  @ReactMethod
  public void destroy() {
    LogHelper.i(TAG, "destroy");

    if (audioPlayer != null) audioPlayer.destroy();
    if (nativeNui != null) {
      nativeNui.cancelTts(taskId);
      nativeNui.release();
    }

    nativeNui = null;
    audioPlayer = null;

    WritableMap param = Arguments.createMap();
    param.putString("action", "destroy");
    sendEvent(param);
  }

  @ReactMethod
  public void pause() {
    LogHelper.i(TAG, "pause");
    if (audioPlayer != null) audioPlayer.pause();
  }

  @ReactMethod
  public void resume() {
    LogHelper.i(TAG, "resume");
    if (audioPlayer != null) audioPlayer.resume();
  }

  /**
   * The JSON form of the map is made only for the log line.
   */
  private void sendEvent(WritableMap params) {
    if (listenerCount == 0) return;
    LogHelper.i(TAG, "sendEvent: " + gson.toJson(params, WritableMap.class));
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("nlsTtsEvent", params);
  }

  /**
   * Clamped at zero: with 2 listeners, removing 3 gives 0, not -1.
   */
  @ReactMethod
  public void removeListeners(Integer count) {
    listenerCount = Math.max(listenerCount - count, 0);
  }

  /**
   * Builds the engine's init parameters as a flat JSON object of strings, with the device id from
   * Utils and the model path as workspace.
   */
  private String genTicket(String appKey, String token, String workPath) {
    Map<String, String> params = new HashMap<>();
    params.put("app_key", appKey);
    params.put("token", token);
    params.put("device_id", Utils.getDeviceId());
    params.put("url", "wss://nls-gateway-cn-shanghai.aliyuncs.com/ws/v1");
    params.put("workspace", workPath);
    params.put("mode_type", "2");

    Type type = new TypeToken<Map<String, String>>() {
    }.getType();
    return gson.toJson(params, type);
  }

  /**
   * Counting is shared across all event names; eventName is ignored.
   */
  @ReactMethod
  public void addListener(String eventName) {
    listenerCount += 1;
  }

  @ReactMethod
  public int listenerCount(String eventName) {
    return listenerCount;
  }
}
