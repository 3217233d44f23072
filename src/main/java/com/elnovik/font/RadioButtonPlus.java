/*
 * A radio button that, when inflated from XML, loads its typeface from the asset path given in the
 * radioButtonFont attribute. An empty attribute, a layout-editor preview or an asset that fails to
 * load all leave the default typeface.
 */
package com.elnovik.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

/**
 * A RadioButton whose typeface is read from an asset named by the radioButtonFont attribute.
 */
public class RadioButtonPlus extends AppCompatRadioButton {

    private static final String TAG = "RadioButtonPlus";

    /**
     * Built without attributes, the button has no font to read and keeps the default typeface.
     */
    public RadioButtonPlus(Context context) {
        super(context);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonPlus);
        String fontAsset = a.getString(R.styleable.RadioButtonPlus_radioButtonFont);
        // The string was already read out, so the array can be recycled before it is used.
        a.recycle();
        if (TextUtils.isEmpty(fontAsset) || isInEditMode()) {
            return;
        }
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
        } catch (RuntimeException e) {
            // a missing asset keeps the default typeface
            LogUtils.LOGW(TAG, "Could not load font " + fontAsset + ": " + e.getMessage());
        }
    }
}
