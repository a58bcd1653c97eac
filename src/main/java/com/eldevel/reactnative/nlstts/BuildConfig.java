/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.eldevel.reactnative.nlstts;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
