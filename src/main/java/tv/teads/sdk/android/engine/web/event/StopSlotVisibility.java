/*
 * Empty class with no fields or methods, so only its type can carry meaning.
 */
package tv.teads.sdk.android.engine.web.event;

public class StopSlotVisibility {}
