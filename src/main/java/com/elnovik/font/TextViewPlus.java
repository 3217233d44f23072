/*
 * Gives an AppCompat text view a typeface loaded from the app's assets, with the asset path taken
 * from a layout attribute. Only the two constructors that receive an AttributeSet load a font, so
 * a view built in code keeps the default typeface. setCustomFont reads the attribute once, at
 * construction, and changes nothing when no path is set or the layout editor is drawing the view.
 */
package com.elnovik.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

/**
 * A TextView whose typeface is read from an asset named by the textViewFont attribute
 * (for example the value of R.string.font_open_sans_regular).
 */
public class TextViewPlus extends AppCompatTextView {

    private static final String TAG = "TextViewPlus";

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String fontAsset = a.getString(R.styleable.TextViewPlus_textViewFont);
        // The path string is already copied out, so the TypedArray can be recycled before the font
        // is loaded.
        a.recycle();
        // Asset fonts are not loaded in the layout preview.
        if (TextUtils.isEmpty(fontAsset) || isInEditMode()) {
            return;
        }
        try {
            // A new Typeface is built for each view instance; nothing here caches it.
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
        } catch (RuntimeException e) {
            // a missing asset keeps the default typeface
            LogUtils.LOGW(TAG, "Could not load font " + fontAsset + ": " + e.getMessage());
        }
    }
}
