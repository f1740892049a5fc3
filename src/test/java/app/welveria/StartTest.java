/*
 * Launches with unmodified stub data, checks the connect screen's initial state and prints the
 * visible fields to standard output.
 */
package app.welveria;

import static org.junit.Assert.*;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import org.junit.Test;

/** Run alone, this test is the program's start: it prints what the screen shows. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheConnectScreen() throws Exception {
        launch();
        // No attempt has been started, so the screen shows the disconnected state.
        assertEquals("Disconnected", status());
        assertEquals("Connect", screen.btnConnectDisconnect.getText().toString());
        assertTrue(screen.editPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(View.VISIBLE, screen.ibPassword.getVisibility());
        // The overlay is GONE while nothing is in progress.
        assertEquals(View.GONE, screen.overlay.getVisibility());
        // No bytes have passed yet, so both rates read 0 kb/s.
        assertEquals("↓0 kb/s", screen.speedtextd.getText().toString());
        assertEquals("↑0 kb/s", screen.speedtextu.getText().toString());
        assertTrue(screen.ivNetwork.getBackground() != null);
        // Prints one labelled line per field, with the password and expiry in brackets so that
        // empty values are still visible.
        System.out.println("Status:   " + status()
                + "\nButton:   " + screen.btnConnectDisconnect.getText()
                + "\nPassword: [" + screen.editPassword.getText() + "] (masked)"
                + "\nExpiry:   [" + screen.expiryview.getText() + "]"
                + "\nSpeeds:   " + screen.speedtextd.getText() + " " + screen.speedtextu.getText());
    }
}
