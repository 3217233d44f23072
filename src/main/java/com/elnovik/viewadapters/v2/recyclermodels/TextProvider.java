package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies the text of a text model when it is bound, so the text can reflect the current state.
 */
public interface TextProvider {
    CharSequence provide();
}
