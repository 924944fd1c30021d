/*
 * Keeps one boolean in LocalStore under a fixed key; it reads false until setEnabled first writes
 * it, and a write is seen by the next read at once.
 */
package app.base.common.util;

import app.store.LocalStore;

/**
 * The mark that the app was started by an outside caller, kept across restarts.
 */
public class FlagStore {

    private static final String KEY = "outside_launch";

    public static boolean isEnabled() {
        return LocalStore.getInstance().getBoolean(KEY, false);
    }

    public static void setEnabled(boolean enabled) {
        LocalStore.getInstance().putBoolean(KEY, enabled);
    }
}
