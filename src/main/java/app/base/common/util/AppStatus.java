/*
 * Reports whether outside channel requests have nothing to act on, by checking PlayerState's group
 * list for emptiness.
 */
package app.base.common.util;

import app.player.PlayerState;

public class AppStatus {

    /**
     * True while the channel list has not loaded, so there is nothing to switch to.
     */
    public static boolean shouldSkipLaunch() {
        return PlayerState.groups.isEmpty();
    }
}
