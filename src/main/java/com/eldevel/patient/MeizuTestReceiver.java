/*
 * Subclasses MeizuPushReceiver without adding or overriding any members.
 */
package com.eldevel.patient;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuTestReceiver extends MeizuPushReceiver {
}
