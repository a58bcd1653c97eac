/*
 * Application subclass that only calls the parent onCreate.
 */
package alvorio.sdk;

import android.app.Application;

public class NdfApplicatipn extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
