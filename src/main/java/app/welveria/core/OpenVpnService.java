/*
 * Handles each start command by looking up the profile by UUID, stopping any earlier attempt and
 * running the new one on a worker thread. The Socket object stands for one attempt: setState and
 * fail post to the main thread and drop the work unless mSocket is still that socket. Once
 * authenticated, a reader thread counts incoming bytes while the worker sends a ping each second.
 * Every state change then notifies the registered connectors, which read the byte counters.
 */
package app.welveria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.welveria.VpnProfile;
import app.welveria.update.UserPreferences;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Connects to the server of a profile with the saved user name and password, then keeps the link
 * open, counting the bytes that pass. States: 4 connecting, 1 authenticating, 3 authenticated,
 * 5 connected, 6 disconnected. States change on the main thread, where the connectors hear of them.
 */
public class OpenVpnService extends VpnService {
    /**
     * Set on the main thread when the state changes into 5 from any other state, so it marks the
     * start of the current connection.
     */
    public Date startTime;
    /**
     * Written from background threads and read by VPNConnector.update on the main thread; volatile
     * makes each new count visible there. Nothing resets them, so they total across attempts.
     */
    volatile long bytesIn, bytesOut;
    /**
     * VPNConnector adds and removes itself here; notifyConnectors iterates over a copy, so an
     * update may change the list.
     */
    final List<VPNConnector> connectors = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();
    /**
     * Starts at 6, disconnected, so a client that binds before any start sees no attempt.
     */
    private int mConnectionState = 6;
    /**
     * The socket of the current attempt, or null when none is running. Callbacks posted by an
     * older attempt compare unequal to it and are dropped.
     */
    private Socket mSocket;
    /**
     * Reason for the last failure, kept until startActiveDialog shows it.
     */
    private String mMessage;

    /**
     * Returned to in-process binders so they get the service object itself.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        // Any other bind, such as VPNConnector's, gets the local binder.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Looks the profile up in ProfileManager's in-memory map, using the same extra key that
        // GrantPermissionsActivity passes on.
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        UserPreferences prefs = UserPreferences.getInstance(this);
        // Closes any earlier attempt and sets mSocket to null, so that attempt's pending callbacks
        // no longer match and are dropped.
        stopVPN();
        // The new socket is stored before the worker starts, so the worker's first setState
        // already matches mSocket.
        Socket socket = new Socket();
        mSocket = socket;
        // Sends user name and password as two newline-terminated lines; a missing preference gives
        // an empty line, e.g. user alice with no password sends "alice", newline, newline.
        String login = prefs.getString("pre_user_name", "") + "\n" + prefs.getString("pre_password", "") + "\n";
        new Thread(() -> run(socket, profile, login)).start();
        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver this start.
        return START_NOT_STICKY;
    }

    /**
     * Runs one attempt: connects with a 5000 ms timeout, sends the login, reads one reply line
     * and, if the reply is OK, moves to connected and loops sending pings. Any I/O error or
     * interruption ends in fail for this socket.
     */
    private void run(Socket socket, VpnProfile profile, String login) {
        try {
            setState(socket, 4);
            // Blocks for up to 5000 ms; if stopVPN closes the socket meanwhile, connect throws and
            // fail then discards the attempt as stale.
            socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 5000);
            setState(socket, 1);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            send(out, login);
            StringBuilder reply = new StringBuilder();
            // Reads byte by byte up to the newline, so no byte after the reply line is consumed
            // before the reader thread takes over the stream. The newline is counted but not kept:
            // "OK\n" gives "OK", while "OK\r\n" gives "OK\r" and is refused.
            for (int c = read(in); c != '\n'; c = read(in))
                reply.append((char) c);
            if (!reply.toString().equals("OK"))
                throw new IOException("The server refused the user name or password.");
            // Posts 3 and then 5; the handler runs them in order, so connectors see authenticated
            // before connected, and the first 5 sets startTime.
            setState(socket, 3);
            setState(socket, 5);
            // The reader runs alongside the ping loop on the same socket and counts every incoming
            // byte; end of stream and read errors both end in fail.
            new Thread(() -> {
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) >= 0; )
                        bytesIn += n;
                    throw new EOFException("The server closed the connection.");
                } catch (IOException e) {
                    fail(socket, e);
                }
            }).start();
            // A keepalive each second; a closed link makes the write fail.
            while (true) {
                Thread.sleep(1000);
                send(out, "PING\n");
                // Reposting 5 each second notifies the connectors, so VPNConnector's deltas cover
                // about one second; setState stamps startTime only on a change into 5.
                setState(socket, 5);
            }
        } catch (IOException | InterruptedException e) {
            // The worker and the reader may both call fail for the same socket; only the first
            // posted call that still matches mSocket acts, because it clears mSocket.
            fail(socket, e);
        }
    }

    /**
     * Reads one byte and counts it into bytesIn; end of stream becomes an EOFException, so the
     * reply loop cannot spin on -1.
     */
    private int read(InputStream in) throws IOException {
        int c = in.read();
        if (c < 0)
            throw new EOFException("The server closed the connection.");
        bytesIn++;
        return c;
    }

    private void send(OutputStream out, String text) throws IOException {
        // bytesOut grows by the string's length, e.g. 5 for each "PING\n".
        out.write(text.getBytes());
        bytesOut += text.length();
    }

    /** Runs on the main thread, unless the attempt was stopped or replaced. */
    private void setState(Socket socket, int state) {
        // Posting keeps every state change and notification on the main thread, in the order the
        // worker made them.
        mHandler.post(() -> {
            // Drops updates from an attempt that stopVPN or a newer start has replaced.
            if (mSocket != socket)
                return;
            // Only a change into 5 stamps startTime and broadcasts Success; the repeated 5 each
            // second does neither.
            if (state == 5 && mConnectionState != 5) {
                startTime = new Date();
                sendMessage("Success");
            }
            mConnectionState = state;
            notifyConnectors();
        });
    }

    private void fail(Socket socket, Exception e) {
        // Closes the socket at once on the failing thread, which also makes the other thread's
        // blocked read or write on it throw.
        close(socket);
        mHandler.post(() -> {
            if (mSocket != socket)
                return;
            // With mSocket cleared, the second fail of the same attempt, coming from the other
            // thread, does nothing.
            mSocket = null;
            // Kept for startActiveDialog to show later.
            mMessage = e.getMessage();
            mConnectionState = 6;
            notifyConnectors();
            sendMessage("Error");
        });
    }

    private void notifyConnectors() {
        // Iterates over a copy, so an onUpdate that unbinds or binds a connector causes no
        // ConcurrentModificationException.
        for (VPNConnector connector : new ArrayList<>(connectors))
            connector.update();
    }

    /**
     * Sends a local broadcast, delivered only within this process, carrying the message and type 2
     * under these extra keys.
     */
    private void sendMessage(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("app.onionvpn.VPN_ERRORS")
                .putExtra("com.toofanboss.EXTRA_MESSAGE", message)
                .putExtra("app.onionvpn.EXTRA_TYPE", 2));
    }

    /**
     * Close errors are ignored because the attempt is abandoned either way.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Closes the current socket, whose threads then fail with stale callbacks that are dropped,
     * and reports state 6 to connectors at once rather than through the handler.
     */
    public void stopVPN() {
        if (mSocket != null)
            close(mSocket);
        mSocket = null;
        mConnectionState = 6;
        notifyConnectors();
    }

    /**
     * Shows, once, why the last attempt failed.
     */
    public void startActiveDialog(Activity activity) {
        // Does nothing when no failure is stored; clearing the message after showing it makes each
        // message appear only once.
        if (mMessage == null)
            return;
        new AlertDialog.Builder(activity).setMessage(mMessage).setPositiveButton(android.R.string.ok, null).show();
        mMessage = null;
    }
}
