/*
 * Package-private constants for Umeng push setup: app key, push secret and channel name, plus app
 * credentials for three phone-vendor push channels, grouped by field prefix.
 */
package com.eldevel.patient.umeng;

class Config {
    static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    static final String PUSH_SECRET = "YOUR_UMENG_PUSH_SECRET";
    static final String CHANNEL = "肃医";

    static final String MI_APP_ID = "YOUR_MI_APP_ID";
    static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";

    static final String MEIZU_APP_ID = "YOUR_MEIZU_APP_ID";
    static final String MEIZU_API_KEY = "YOUR_MEIZU_API_KEY";
}
