/*
 * Lists blocked sources in a RecyclerView. Each row's remove icon unblocks that source in the
 * database, removes it from the list, animates the removal and logs an analytics event. The list
 * passed to the constructor is the same object that clicks mutate, so the caller's list shrinks
 * too.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Source;

import java.util.ArrayList;
import java.util.List;

public class BlockedSourceListAdapter extends RecyclerView.Adapter<BlockedSourceListAdapter.ViewHolder> {
    /**
     * This initial empty list is always replaced by the constructor argument.
     */
    private List<Source> mSourceList = new ArrayList<Source>();
    private Context mContext;
    private SourceDBAdapter sourceDBAdapter;

    public BlockedSourceListAdapter(Context context, List<Source> sourceList) {
        mSourceList = sourceList;
        mContext = context;
        sourceDBAdapter = SourceDBAdapter.getInstance(mContext);

    }

    @Override
    public BlockedSourceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View sourceView = inflater.inflate(R.layout.list_item_source, parent, false);
        return new ViewHolder(sourceView);
    }

    @Override
    public void onBindViewHolder(final BlockedSourceListAdapter.ViewHolder holder, int position) {
        Source source = mSourceList.get(position);
        holder.name.setText(source.getName());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than using the bound position, because
                // earlier removals shift later rows.
                int pos = holder.getAdapterPosition();
                // Detaching the listener stops a second tap on this row from running the removal
                // again. onBindViewHolder installs a fresh listener when the holder is reused.
                holder.remove.setOnClickListener(null);
                Source sourceItem = mSourceList.get(pos);
                // Unblocks by source name, so the name must match what the database stored.
                sourceDBAdapter.removeBlockedSource(sourceItem.getName());
                mSourceList.remove(pos);
                notifyItemRemoved(pos);
                AnalyticsManager.log("unblock_source",
                        EventParameter.from("Source name", sourceItem.getName()),
                        EventParameter.from("Unblocked from", "Settings"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSourceList.size();
    }

    /**
     * Caches the name and remove views once per inflated row so that binding avoids repeated
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView remove;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.source_name);
            remove = v.findViewById(R.id.source_remove);
        }
    }
}
