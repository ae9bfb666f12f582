package launcher;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Sets the app icon's badge count on one family of launchers.
 */
public interface BadgeHandler {
    /** Package names of the launchers this handler serves. */
    List<String> getSupportedPackages();

    void setBadgeCount(Context context, ComponentName componentName, int count);
}
