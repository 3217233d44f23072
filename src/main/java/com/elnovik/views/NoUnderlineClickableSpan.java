package com.elnovik.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span that keeps the text's own colour and draws no underline, so a tappable
 * name looks like the rest of the styled metadata.
 */
public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        // The link colour of the base class is not applied, so the colour spans set on the same
        // range stay in effect.
        ds.setUnderlineText(false);
    }
}
