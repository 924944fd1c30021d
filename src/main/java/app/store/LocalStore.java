/*
 * A singleton over one private SharedPreferences file, fetched through AppContext.context on every
 * call, so it works only after the application's onCreate has set that static. The typed getters
 * return the given default for keys never written.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppContext;

public class LocalStore {

    private static final LocalStore instance = new LocalStore();

    public static LocalStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.context.getSharedPreferences("local_store", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's id, "" when none is stored.
     */
    public String getUserId() {
        return prefs().getString("user_id", "");
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply changes the in-memory value at once and writes to disk later, so a get right after
        // sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
