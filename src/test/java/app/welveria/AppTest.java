/*
 * Gives subclasses shared setup and helpers. launch writes a patched copy of the stub data and
 * points a system property at it. It then builds the service, routes every bind of it to that
 * instance and opens the launcher activity. The other helpers drive the screen through the binding
 * the fragment exposes, run the main looper's posted work and poll for results from background
 * threads. connect chains typing, clicking, granting permission and waiting for the connection.
 */
package app.welveria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.welveria.api.GrantPermissionsActivity;
import app.welveria.core.OpenVpnService;
import app.welveria.databinding.FragmentConnectLiteBinding;
import app.welveria.update.ConnectFragment;
import app.welveria.update.UserPreferences;
import backend.Backend;

/**
 * Starts the app from its launcher activity with the backend running and the Firestore data of
 * stubs/firestore.json (with the given replacements), and plays Android's part for the VPN
 * permission, the service start and its binding.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected OpenVpnService service;
    protected ActivityController<MainActivity> controller;
    protected FragmentConnectLiteBinding screen;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once per test class, before any launch.
        Backend.start();
    }

    protected void launch(String... replacements) throws Exception {
        // Resolved against the working directory the tests run in.
        String data = new String(Files.readAllBytes(Paths.get("stubs/firestore.json")));
        // Replacements come in pairs, target then substitute, applied in order to every
        // occurrence; e.g. "Frankfurt", "Berlin" renames that server throughout. An odd count
        // indexes past the end of the array.
        for (int i = 0; i < replacements.length; i += 2)
            data = data.replace(replacements[i], replacements[i + 1]);
        // Each launch writes its own temporary file, so relaunching within a test starts from the
        // original stub data again.
        Path file = Files.createTempFile("firestore", ".json");
        Files.write(file, data.getBytes());
        System.setProperty("firestore.file", file.toString());
        app = RuntimeEnvironment.getApplication();
        // The service is created directly; onStartCommand is invoked by hand in grant.
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind with an intent lacking SERVICE_INTERFACE returns the LocalBinder, which every
        // bindService to OpenVpnService then receives, as VPNConnector expects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        restart();
    }

    /** Closes the screen, if open, and opens it again from the launcher activity. */
    protected void restart() {
        // Fully tears down the old activity, so its onStop unregisters the network receiver before
        // the next activity registers its own.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main thread during startup before the binding is read.
        idle();
        // Reads the binding from a static field the fragment sets, so it belongs to the most
        // recently created fragment.
        screen = ConnectFragment.mBinding;
    }

    @After
    public void stopService() {
        // Closes any connection a test left open, so its threads end and the next test starts in
        // state 6.
        service.stopVPN();
    }

    protected UserPreferences prefs() {
        // A fresh wrapper over the same preferences file the app writes.
        return UserPreferences.getInstance(app);
    }

    protected void idle() {
        // Robolectric's paused main looper runs posted tasks only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times, 25 ms apart, about 10 seconds in all, idling the main looper each
     * round so posted state changes land; the test fails if the condition still does not hold.
     */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected String status() {
        return screen.tvStatus.getText().toString();
    }

    /** The permission screen allows; the service gets the start GrantPermissionsActivity asks for. */
    protected void grant() {
        // Clicking Connect must have started GrantPermissionsActivity; its intent is replayed so
        // the activity gets the same extras.
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        // A null prepare result means permission is already granted, so GrantPermissionsActivity
        // starts the service at once without a dialog.
        ShadowVpnService.setPrepareResult(null);
        // Cleared first, so the next started service is the one this activity requests.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup();
        // Robolectric only records startService, so the recorded intent is handed to the service
        // by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    protected void connect(String password) throws InterruptedException {
        screen.editPassword.setText(password);
        screen.btnConnectDisconnect.performClick();
        grant();
        // Both conditions must hold: the service reached state 5, and the main-thread updates
        // reached the status text.
        waitFor(() -> service.getConnectionState() == 5 && status().startsWith("Connected to"));
    }
}
