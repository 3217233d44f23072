/*
 * A test on one value; the adapters' removeEntries drop every entry it applies to.
 */
package com.elnovik.utilities;

public interface Predicate<T> {
    boolean apply(T input);
}
