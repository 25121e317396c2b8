// Stand-in for the sign-in service: every request is signed in as the user that the setting
// pcloud.user names.
package pcloud.core.session;

import javax.servlet.http.HttpServletRequest;

import pcloud.sync.MediaDatabase;

public class SessionUtil {

    public static String getSessionId(HttpServletRequest request) {
        return getCurrentUserId();
    }

    public static String getCurrentUserId() {
        return System.getProperty("pcloud.user");
    }

    public static String getCurrentDbKey() {
        return MediaDatabase.getInstance(getCurrentUserId()).getDbKey();
    }
}
