/*
 * Abstract base that declares no members, so subclasses inherit nothing from it.
 */
package cn.evvevia.logging;

public abstract class LogRedactorBase {
}
