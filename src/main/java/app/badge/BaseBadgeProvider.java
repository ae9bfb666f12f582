/*
 * Abstract BadgeHandler placeholder with no body; subclasses must implement the interface's
 * methods.
 */
package app.badge;

import launcher.BadgeHandler;

public abstract class BaseBadgeProvider implements BadgeHandler {
}
