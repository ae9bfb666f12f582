/*
 * Abstract BadgeHandler base with no members; concrete subclasses implement the interface.
 */
package app.badge;

import launcher.BadgeHandler;

public abstract class BadgeHelperBase  implements BadgeHandler {
}
