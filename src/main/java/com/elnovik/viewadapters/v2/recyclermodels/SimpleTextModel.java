/*
 * Shows a TextProvider's text in a single TextView, parsing it as HTML and trimming the result,
 * and hides the view when the text is empty. Two rows match for diffing when their providers
 * return equal text, so the text itself serves as both item identity and content.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SimpleTextModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {

    public SimpleTextModel(Context context, TextProvider textSupplier) {
        super(context, textSupplier);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CharSequence text = model.provide();
        // Null or empty text hides the view; the visible branch sets VISIBLE again because a
        // recycled holder may have been hidden before.
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            // The text is parsed as HTML so markup shows as styled text, and CommonUtilities.trim
            // then trims the result before display.
            CharSequence trimmed = CommonUtilities.trim(Html.fromHtml(text.toString()));
            holder.textView.setText(trimmed);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelClass(model)) {
            return false;
        }
        final TextProvider textProvider = (TextProvider) model.getModel();

        // Compares the two provided texts with equals, so rows with identical text count as the
        // same item.
        return getModel().provide().equals(textProvider.provide());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelClass(model)) {
            return false;
        }
        final TextProvider textProvider = (TextProvider) model.getModel();

        return getModel().provide().equals(textProvider.provide());
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_TEXT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The row's root view is cast directly to a TextView, so any layout used with this
            // holder must have a TextView as its root.
            textView = (TextView) itemView;
        }

    }
}
