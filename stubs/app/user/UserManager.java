/*
 * Stand-in for sign-in and VIP membership, which are not part of this app: the user is never VIP.
 * Only a test's own call to setVip changes that; nothing in the app calls it.
 */
package app.user;

public class UserManager {

    private static final UserManager instance = new UserManager();
    private boolean vip;

    public static UserManager getInstance() {
        return instance;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
