/*
 * Subclasses JPush's JCommonService without adding any behavior.
 */
package com.eldevel.reactnative.push;

import cn.jpush.android.service.JCommonService;

public class XPushService extends JCommonService {
}
