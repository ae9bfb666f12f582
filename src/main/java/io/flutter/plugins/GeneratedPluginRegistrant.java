package io.flutter.plugins;

import app.contacts.ContactsPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/** The app's plug-in registrant: FlutterActivity.configureFlutterEngine runs it to add the app's plug-ins. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {}

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ContactsPlugin());
    }
}
