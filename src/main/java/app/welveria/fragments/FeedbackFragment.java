/*
 * A support fragment whose only behavior here counts profile additions in the feedback
 * preferences.
 */
package app.welveria.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public class FeedbackFragment extends Fragment {

    /**
     * Counts the profiles added, in the preferences.
     */
    public static void recordProfileAdd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        // A missing count starts at 0; apply saves asynchronously.
        prefs.edit().putInt("profile_adds", prefs.getInt("profile_adds", 0) + 1).apply();
    }
}
