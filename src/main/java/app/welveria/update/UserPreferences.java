/*
 * Wraps the private user_preferences file. getInstance builds a new wrapper on each call, and
 * every wrapper reads and writes that same file.
 */
package app.welveria.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {
    private final SharedPreferences mPrefs;

    private UserPreferences(Context context) {
        mPrefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public static UserPreferences getInstance(Context context) {
        return new UserPreferences(context);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void saveString(String key, String value) {
        // apply writes to disk asynchronously, but the next get already sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * A null Boolean unboxes and throws a NullPointerException.
     */
    public void saveBoolean(String key, Boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
