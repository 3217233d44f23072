package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;

/**
 * One of the tags a user can put on an item in the tag picker. The tag's name is the view's
 * "type" attribute; the view shows the name with the tag's count on the item and is selected
 * when the user has voted the tag. A tap tells the listener the item was tagged.
 */
public class TagView extends AppCompatTextView implements View.OnClickListener {

    private String tagName;
    private long itemId;
    private int count;
    private TagsManager.TagsActionsListener listener;

    public TagView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        setOnClickListener(this);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        setOnClickListener(this);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagView);
        tagName = a.getString(R.styleable.TagView_type);
        a.recycle();
        if (tagName != null) {
            setText(tagName);
        }
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Shows the tag's state on an item.
     *
     * @param voted whether the user voted the tag on the item's story
     */
    public void init(long itemId, int count, boolean voted) {
        this.itemId = itemId;
        this.count = count;
        setText(count > 0 ? tagName + "  " + count : tagName);
        setSelected(voted);
    }

    public void setListener(TagsManager.TagsActionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null || tagName == null) {
            return;
        }
        Tag tag = new Tag();
        tag.name = tagName;
        tag.count = count;
        tag.itemId = itemId;
        listener.onItemTagged(itemId, tag);
    }
}
