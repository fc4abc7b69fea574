// Stand-in for ShareSDK's Platform. No sign-in or share service is reachable here: showUser and share
// answer through the listener's onError, unless a test's own call set `answer`, the user data that a
// signed-in account gives (onComplete, and the authorisation is valid until removeAccount).
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private static final int ACTION_USER_INFO = 8;
    private static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;
    private boolean authValid;
    /** Set by tests only: what the account answers; null while no service answers. */
    public HashMap<String, Object> answer;
    /** The last ShareParams handed to share. */
    public ShareParams shared;

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        respond(ACTION_USER_INFO);
    }

    /**
     * Nothing is sent here: the params are only kept in shared and the listener answers at once,
     * whereas ShareSDK hands the content to the chosen platform.
     */
    public void share(ShareParams params) {
        shared = params;
        respond(ACTION_SHARE);
    }

    public boolean isAuthValid() {
        return authValid;
    }

    public void removeAccount(boolean removeCookie) {
        authValid = false;
    }

    private void respond(int action) {
        if (answer != null) {
            authValid = true;
            if (listener != null) listener.onComplete(this, action, answer);
        } else if (listener != null) {
            listener.onError(this, action, new IllegalStateException(name + ": no ShareSDK service here"));
        }
    }

    public static class ShareParams {
        public final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<>(params);
        }
    }
}
