/*
 * Only stores the FirebaseAnalytics instance it is given and has no methods of its own.
 */
package app.welveria.update.utils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtil {
    private final FirebaseAnalytics mFirebaseAnalytics;

    public AnalyticsUtil(FirebaseAnalytics firebaseAnalytics) {
        mFirebaseAnalytics = firebaseAnalytics;
    }
}
