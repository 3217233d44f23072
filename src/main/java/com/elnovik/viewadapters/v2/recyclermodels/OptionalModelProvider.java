package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies the data of a model when it is bound; the data may be missing (null).
 */
public interface OptionalModelProvider<T> {
    T provide();
}
