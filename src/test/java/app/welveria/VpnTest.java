package app.welveria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.welveria.models.Server;
import app.welveria.update.ConnectFragment;
import backend.Backend;
import io.realm.Realm;

/** Tests that go through the VPN service and the backend. */
public class VpnTest extends AppTest {

    @Test
    public void connectWithAPasswordFollowsTheServiceStates() throws Exception {
        launch();
        screen.btnConnectDisconnect.performClick();
        // With an empty password the click only sets an error on the field, and no activity is
        // started.
        assertEquals(app.getString(R.string.enter_password), screen.editPassword.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        List<String> shown = new ArrayList<>();
        // Records every status text in order, so the list checked below proves the whole sequence
        // of states, not only the last one.
        screen.tvStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        connect("welcome1");
        assertEquals("welcome1", prefs().getString("pre_password", ""));
        // The server picked for the attempt is read back from preferences, because the status
        // strings are formatted with its name.
        String server = prefs().getString("pre_server_name", "");
        assertEquals(List.of(app.getString(R.string.connecting, server), app.getString(R.string.authentication),
                app.getString(R.string.authenticated), app.getString(R.string.state_connected_to, server)), shown);
        assertEquals(app.getColor(R.color.colorGreen), screen.tvStatus.getCurrentTextColor());
        assertEquals(Typeface.BOLD, screen.tvStatus.getTypeface().getStyle());
        assertEquals("Disconnect", screen.btnConnectDisconnect.getText().toString());
        assertEquals(app.getColor(R.color.colorRed), ((ColorDrawable) screen.btnConnectDisconnect.getBackground()).getColor());
        assertEquals(View.GONE, screen.overlay.getVisibility());
    }

    @Test
    public void freeConnectUsesTheServersCredentialsAndShowsAnInterstitial() throws Exception {
        launch("\"ShowAdds\": false", "\"ShowAdds\": true");
        // The free path is taken from the click alone: free-user is stored as the user name before
        // grant is called.
        restart();
        screen.btnConnectDisconnect.performClick();
        assertEquals("free-user", prefs().getString("pre_user_name", ""));
        grant();
        waitFor(() -> service.getConnectionState() == 5 && status().startsWith("Connected to"));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertFalse(ad instanceof ProgressDialog);
        assertTrue(ad.isShowing());
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        launch();
        connect("welcome1");
        screen.btnConnectDisconnect.performClick();
        // State 6 is reached as soon as the click returns, without waiting for the backend.
        assertEquals(6, service.getConnectionState());
        assertEquals("Disconnected", status());
        assertEquals("Connect", screen.btnConnectDisconnect.getText().toString());
        // Backend removes a link from links when its socket closes, so an empty list shows that
        // the app side closed the connection.
        waitFor(Backend.links::isEmpty);
    }

    @Test
    public void speedsCountTheBytesThatPass() throws Exception {
        launch();
        connect("welcome1");
        // Writes 65536 zero bytes from the server side of each link toward the app, so only the
        // down rate must be above zero; the up rate may still read 0.
        for (Socket link : Backend.links) {
            OutputStream out = link.getOutputStream();
            out.write(new byte[64 * 1024]);
            out.flush();
        }
        waitFor(() -> screen.speedtextd.getText().toString().matches("↓[1-9][0-9]* kb/s"));
        assertTrue(screen.speedtextu.getText().toString().matches("↑[0-9]+ kb/s"));
    }

    @Test
    public void expiryIsLookedUpOnConnectAndCached() throws Exception {
        launch();
        connect("welcome1");
        waitFor(() -> screen.expiryview.getText().toString().equals("Expiry Date: 2027-06-30"));
        assertEquals("2027-06-30", prefs().getString("pre_expiry_date", ""));

        screen.btnConnectDisconnect.performClick();
        restart();
        assertEquals("Expiry Date: 2027-06-30", screen.expiryview.getText().toString());

        // An unknown user gets an error status: the line and the cache stay.
        ConnectFragment fragment = (ConnectFragment) controller.get().getFragmentManager().findFragmentByTag(ConnectFragment.TAG);
        screen.editPassword.setText("nobody");
        fragment.GetExpiry();
        // Backend answers on its own thread; the sleep gives the 404 time to arrive, and idle runs
        // what was posted to the main looper.
        Thread.sleep(1000);
        idle();
        assertEquals("Expiry Date: 2027-06-30", screen.expiryview.getText().toString());
        assertEquals("2027-06-30", prefs().getString("pre_expiry_date", ""));
    }

    @Test
    public void failedServersAreSkippedUntilNoneIsLeft() throws Exception {
        launch();
        screen.editPassword.setText("wrong");
        screen.btnConnectDisconnect.performClick();
        grant();
        String first = prefs().getString("pre_server_name", "");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // After the first failure, another attempt starts on a different server.
        assertNotEquals(first, prefs().getString("pre_server_name", ""));
        grant();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Once no server is left, the attempt ends with the error toast and the Disconnected
        // status, and the overlay is gone.
        assertEquals(app.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", status());
        assertEquals(View.GONE, screen.overlay.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With no servers fetched, the stored ones are tried; a failure marks the list alone.
        launch("\"servers\"", "\"none\"");
        screen.editPassword.setText("wrong");
        screen.btnConnectDisconnect.performClick();
        grant();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(0, Realm.getDefaultInstance().where(Server.class).equalTo("ConnectionFailed", true).count());
    }

    @Test
    public void tappingTheOverlayCancelsTheAttempt() throws Exception {
        launch();
        screen.editPassword.setText("welcome1");
        screen.btnConnectDisconnect.performClick();
        grant();
        assertEquals(View.VISIBLE, screen.overlay.getVisibility());
        screen.overlay.performClick();
        assertEquals(View.GONE, screen.overlay.getVisibility());
        assertEquals("Disconnected", status());
        // Gives late answers from Backend time to arrive; after idle the state must still be 6 and
        // the status Disconnected, so a cancelled attempt does not come back.
        Thread.sleep(500);
        idle();
        assertEquals(6, service.getConnectionState());
        assertEquals("Disconnected", status());
    }
}
