/*
 * Subclasses JPush's message service without overriding anything, so inherited handling applies
 * unchanged.
 */
package com.eldevel.reactnative.push;

import cn.jpush.android.service.JPushMessageService;

public class XPushMessageService extends JPushMessageService {
}
