/*
 * Declares an activity with no behavior beyond Activity's own.
 */
package app.welveria;

import android.app.Activity;

public class ConnectionEditorActivity extends Activity {
}
