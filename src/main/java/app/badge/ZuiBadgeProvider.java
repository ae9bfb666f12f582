/*
 * Sets an app's launcher badge number through a content provider call. getSupportedPackages names
 * the single launcher package this handler applies to, and setBadgeCount puts the count into a
 * Bundle and passes it to the provider's setAppBadgeCount method.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import launcher.BadgeHandler;

/**
 * 乐 zui 角标：通过 content://com.android.badge/badge 设置角标数量
 */
public class ZuiBadgeProvider implements BadgeHandler {

    private final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

    @Override
    public List<String> getSupportedPackages() {
        // singletonList gives an immutable one-element list, so callers cannot add packages to it.
        return Collections.singletonList("com.zui.launcher");
    }

    @Override
    public void setBadgeCount(Context context, ComponentName componentName, int i) {
        Bundle bundle = new Bundle();
        bundle.putInt("app_badge_count", i);
        context.getContentResolver().call(badgeUri, "setAppBadgeCount", null, bundle);
    }
}
