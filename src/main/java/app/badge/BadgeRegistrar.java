/*
 * Empty abstract BadgeHandler implementation that declares nothing, so subclasses supply all
 * handler behavior.
 */
package app.badge;

import launcher.BadgeHandler;

public abstract class BadgeRegistrar implements BadgeHandler {
}
