package alvorio.sdk.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the connectivity broadcasts; NetRestClient sends requests only while connectionFla is
 * true. It starts true, before the first broadcast arrives.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public static boolean connectionFla = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the flag becomes false, and requests
        // stop until a later broadcast reports a connected network.
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        connectionFla = active != null && active.isConnected();
    }
}
