/*
 * Declares an empty class with no fields or methods.
 */
package com.elnovik.video;

public class DeveloperKey {
}
