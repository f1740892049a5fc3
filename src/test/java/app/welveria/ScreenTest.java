/*
 * Each test launches with its own replacements in the stub data, then checks what the screen, the
 * Realm store, preferences or started intents show. The last test also connects, then restarts the
 * screen to check that the new screen takes over the live connection.
 */
package app.welveria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.welveria.models.Server;
import io.realm.Realm;

/** Tests of the screen that need no VPN connection. */
public class ScreenTest extends AppTest {

    /**
     * Reads every stored Server row as an FbID-to-name map, so a test can compare the whole store
     * at once.
     */
    private Map<String, String> storedServers() {
        Map<String, String> rows = new HashMap<>();
        for (Server server : Realm.getDefaultInstance().where(Server.class).findAll())
            rows.put(server.getFbID(), server.getServerNameStr());
        return rows;
    }

    @Test
    public void serverSyncStoresActiveServersAndPrunesTheRest() throws Exception {
        launch();
        // The latest dialog is the loading one shown during sync; it is kept so a later check can
        // confirm that no new dialog appeared.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        // Realm must hold exactly the two servers named in the stub data, keyed by FbID.
        assertEquals(Map.of("127.0.0.1", "Frankfurt", "127.0.0.2", "London"), storedServers());

        // The app starts again over its saved store, and the servers changed meanwhile: a renamed
        // one is updated, one that left the fetch is pruned, the inactive one stays out.
        Realm.init(app);
        // After Realm is initialized again, as App.onCreate would do on a new start, the old
        // activity is destroyed and controller cleared, so restart does not tear it down twice.
        controller.pause().stop().destroy();
        controller = null;
        launch("Frankfurt", "Berlin", "127.0.0.2", "127.0.0.5");
        // Still the same dialog, so the second start showed no new loading dialog.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        assertEquals(Map.of("127.0.0.1", "Berlin", "127.0.0.5", "London"), storedServers());
    }

    @Test
    public void remoteSettingsAreSavedAndSetTheButton() throws Exception {
        // Sets ShowWhatsApp to true in the stub data; the screen must save the remote settings and
        // relabel the button.
        launch("\"ShowWhatsApp\": false", "\"ShowWhatsApp\": true");
        assertTrue(prefs().getBoolean("pref_allow_connect", false));
        assertEquals("15550100", prefs().getString("pref_support_number", ""));
        assertEquals("Contact us", screen.btnConnectDisconnect.getText().toString());
    }

    @Test
    public void contactUsOpensWhatsappWithTheSupportNumber() throws Exception {
        launch("\"ShowWhatsApp\": false", "\"ShowWhatsApp\": true");
        // In contact mode, the click opens a whatsapp view intent built from the saved support
        // number.
        screen.btnConnectDisconnect.performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("whatsapp://send?phone=15550100", chat.getDataString());

        // Relaunches with the support number replaced by an empty string; the click must then
        // start nothing.
        launch("\"ShowWhatsApp\": false", "\"ShowWhatsApp\": true", "15550100", "");
        screen.btnConnectDisconnect.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void adsShowABannerAndHideThePassword() throws Exception {
        launch("\"ShowAdds\": false", "\"ShowAdds\": true");
        // Restarts after launch, so the screen is built again once the ads setting has been saved.
        restart();
        assertTrue(screen.llAddView.getChildAt(0) instanceof AdView);
        // INVISIBLE hides the password field and its toggle while they keep their space in the
        // layout.
        assertEquals(View.INVISIBLE, screen.editPassword.getVisibility());
        assertEquals(View.INVISIBLE, screen.ibPassword.getVisibility());
    }

    @Test
    public void showHideButtonTogglesMasking() throws Exception {
        launch();
        // The first click shows the password: no transformation, and the visibility-off icon.
        screen.ibPassword.performClick();
        assertNull(screen.editPassword.getTransformationMethod());
        assertEquals(R.drawable.ic_visibility_off, shadowOf(screen.ibPassword.getDrawable()).getCreatedFromResId());
        // The second click masks the password again and restores the visibility icon.
        screen.ibPassword.performClick();
        assertTrue(screen.editPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_visibility, shadowOf(screen.ibPassword.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void networkStateBlocksConnectAndShowsOnTheIcon() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the default active network so it can be restored later, then clears it before
        // launch so the screen starts offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(R.drawable.net_disconnected, shadowOf(screen.ivNetwork.getBackground()).getCreatedFromResId());
        screen.editPassword.setText("welcome1");
        screen.btnConnectDisconnect.performClick();
        // Connecting while offline shows a toast and starts no permission activity.
        assertEquals("Check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The broadcast reaches MainActivity's receiver, which reads the restored network; idle
        // runs the delivery.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(R.drawable.net_connected, shadowOf(screen.ivNetwork.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pauseHidesTheKeyboardAndResumePicksUpTheConnection() throws Exception {
        launch();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        screen.editPassword.requestFocus();
        // Showing the keyboard first lets the pause check that it gets hidden.
        imm.showSoftInput(screen.editPassword, 0);
        // Connects for real, through the stub server, with password welcome1.
        connect("welcome1");
        controller.pause();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // A new screen over the running connection takes it up: its button disconnects.
        restart();
        // A non-empty list shows the destroyed screen released its service binding.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // The new screen's connector reads the running state from the service as soon as it binds.
        assertTrue(status().startsWith("Connected to"));
        screen.btnConnectDisconnect.performClick();
        // State 6 shows at once, because stopVPN notifies connectors directly instead of through
        // the handler.
        assertEquals(6, service.getConnectionState());
        assertEquals("Disconnected", status());
    }
}
