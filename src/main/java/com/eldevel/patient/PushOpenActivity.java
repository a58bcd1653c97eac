package com.eldevel.patient;

import com.eldevel.reactnative.activity.PushActivity;

/**
 * The activity that a tapped push notification opens; it hands the payload to MainActivity.
 */
public class PushOpenActivity extends PushActivity {
}
