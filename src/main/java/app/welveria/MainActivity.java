/*
 * Adds the connect fragment once under its tag and, while started, relays each connectivity
 * broadcast to it as a single connected-or-not flag.
 */
package app.welveria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.welveria.update.ConnectFragment;

/**
 * The launcher: hosts the connect screen and tells it when connectivity changes.
 */
public class MainActivity extends Activity {

    /**
     * Finds the fragment by tag on each broadcast. The receiver is registered only between onStart
     * and onStop, after onCreate has added the fragment.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null active network counts as disconnected, and so does a network that exists but
            // is not connected.
            NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            ((ConnectFragment) getFragmentManager().findFragmentByTag(ConnectFragment.TAG))
                    .updateNetworkStatus(info != null && info.isConnected());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the fragment from saved state, so adding it
        // only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ConnectFragment.newInstance(), ConnectFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no broadcast reaches the fragment once the activity
        // has stopped; each onStart registers again.
        unregisterReceiver(mNetworkReceiver);
        super.onStop();
    }
}
