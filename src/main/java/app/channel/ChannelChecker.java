/*
 * Tells whether a channel carries the member flag, treating a null channel as not.
 */
package app.channel;

import api.live.Channel.PinDao;

public class ChannelChecker {

    public static boolean isMemberChannel(PinDao pinDao) {
        return pinDao != null && pinDao.getMember();
    }
}
