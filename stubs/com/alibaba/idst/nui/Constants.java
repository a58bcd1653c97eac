/*
 * Stand-in for the constants of Alibaba's NUI speech SDK (com.alibaba.idst.nui), which no registry
 * here serves: the engine mode and log level that the app passes.
 */
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType {
        MODE_TTS
    }

    public enum LogLevel {
        LOG_LEVEL_ERROR
    }
}
