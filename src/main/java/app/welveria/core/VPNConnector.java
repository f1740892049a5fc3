/*
 * Once bound, registers itself in the service's connector list. On each notification it computes
 * byte deltas since the previous notification, then calls onUpdate. unbind removes it from that
 * list and releases the binding.
 */
package app.welveria.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to OpenVpnService and hands each of its updates, on the main thread, to onUpdate. The rates
 * count the bytes since the last update, which comes each second while connected.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    /**
     * The last totals seen and the deltas derived from them; all are zero until the first update.
     */
    private long mLastIn, mLastOut, mDown, mUp;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            // Updating right after binding makes the first deltas equal the service's whole
            // totals, e.g. 5000 bytes in reads as ↓4 kb/s.
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean autoCreate) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection,
                autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    /**
     * Reached on the main thread, from notifyConnectors or the bind callback; service must already
     * be set.
     */
    void update() {
        long in = service.bytesIn, out = service.bytesOut;
        mDown = in - mLastIn;
        mUp = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        onUpdate(service);
    }

    public abstract void onUpdate(OpenVpnService service);

    public String getDownloadSummary() {
        // Integer division rounds down: 2047 bytes shows as ↓1 kb/s.
        return "↓" + mDown / 1024 + " kb/s";
    }

    public String getUploadSummary() {
        return "↑" + mUp / 1024 + " kb/s";
    }

    public void unbind() {
        if (service != null)
            service.connectors.remove(this);
        // Leaves the list first, so the service stops calling a connector that is unbinding.
        mContext.unbindService(mConnection);
        service = null;
    }
}
