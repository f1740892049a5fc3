/*
 * Static UI helpers for toasts, a single shared progress dialog, and hiding the soft keyboard.
 */
package app.welveria.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Util {
    /**
     * The one dialog on screen, or null; it is held statically across screens until cancelled.
     */
    private static ProgressDialog progressDialog;

    public static void showToastMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * One dialog at a time: a new one replaces the one showing.
     */
    public static void showProgressDialog(Context context, String msg) {
        cancelProgressDialog();
        progressDialog = ProgressDialog.show(context, null, msg);
    }

    public static void cancelProgressDialog() {
        // Does nothing when no dialog is showing, so it may be called repeatedly.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, so the keyboard still hides
        // for the whole window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
