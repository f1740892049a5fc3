/*
 * Keeps the running Application in a static field for code without a Context, and initializes
 * Realm at startup.
 */
package app.welveria;

import android.app.Application;

import io.realm.Realm;

public class App extends Application {
    private static App sInstance;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Realm.init(this);
    }
}
