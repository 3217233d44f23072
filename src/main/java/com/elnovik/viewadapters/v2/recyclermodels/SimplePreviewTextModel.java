/*
 * Shows the text of a TextProvider as a plain-text paragraph, reading the text fresh on each bind
 * and hiding the view when there is none. The text is parsed as HTML and trimmed. The same fresh
 * text also serves as the model's identity when lists are compared.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

/**
 * The preview text of an item, shown in the item view when the item has no full content. Its
 * size follows the item view's font size setting ("font_size_item").
 */
public class SimplePreviewTextModel extends RecyclerViewModel<TextProvider, RecyclerView.ViewHolder> {

    public SimplePreviewTextModel(Context context, TextProvider textProvider) {
        super(context, textProvider);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The provider is asked at bind time, so the shown text matches its current state rather
        // than the state at construction.
        final CharSequence text = model.provide();
        // Null and empty text both hide the view; the return skips the parse and size steps.
        if (TextUtils.isEmpty(text)) {
            viewHolder.text.setVisibility(View.GONE);
            return;
        }
        viewHolder.text.setVisibility(View.VISIBLE);
        // HTML markup becomes styled text first, then CommonUtilities.trim is applied to the
        // parsed result.
        viewHolder.text.setText(CommonUtilities.trim(Html.fromHtml(text.toString())));
        // The base size is the text_size_big dimension turned back into sp. The user's setting is
        // added as an sp offset: for example, a base of 18sp and a setting of 2 give 20sp, and a
        // missing setting (default 0) leaves 18sp.
        float baseSize = CommonUtilities.pixelsToSp(context,
                context.getResources().getDimensionPixelSize(R.dimen.text_size_big));
        viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                baseSize + SharedPreference.readInteger("font_size_item", 0));
    }

    /**
     * Null text is read as "", so the comparisons below never call toString() on null.
     */
    private static CharSequence textOf(RecyclerViewModel model) {
        CharSequence text = ((TextProvider) model.getModel()).provide();
        return text == null ? "" : text;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        // The text itself is the identity: two preview models with equal text count as the same
        // item.
        return isSameModelClass(model) && textOf(model).toString().equals(textOf(this).toString());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        return isSameItem(model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView text;

        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text_content);
        }
    }
}
