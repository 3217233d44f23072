/*
 * Handles clicks from an article's option views, configured through its Builder with a context,
 * item, optional cluster, share tag and two optional callbacks. onClick dispatches on the clicked
 * view id: toggling read-later, opening the article on the web, sharing, or opening more coverage
 * or videos. Only the coverage branch produces an Intent, which is started for result. That branch
 * therefore needs the context to be an Activity.
 */
package com.elnovik.viewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.NetworkUtil;

public class ArticleOptionsListener implements View.OnClickListener{

    private Clusters mCluster;
    private Context mContext;
    private RelatedItems mItem;
    private String mShareTag;
    private OnReadLaterChangedListener listener;
    private ItemViewActionListener itemViewActionListener;

    /**
     * When no cluster is given, it falls back to the item's clusters, so the item must not be null
     * in that case.
     */
    private ArticleOptionsListener(Builder builder){
        mContext = builder.context;
        mCluster = builder.cluster;
        mItem  = builder.item;
        mShareTag = builder.tag;
        itemViewActionListener = builder.webListener;
        listener = builder.listener;

        if (mCluster == null) {
            mCluster = mItem.clusters;
        }
    }

    @Override
    public void onClick(View v) {
        // Records whether the click removed the item, so that the listener receives add = !remove.
        boolean remove = false;
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.imageViewReadLaterIcon) {
            // The view's selected state mirrors read-later membership. saveReadLater receives
            // false when adding and true when removing.
            if (!mItem.isReadLater()) {
                v.setSelected(true);
                CommonUtilities.saveReadLater(mContext, false, mItem);
                Toast.makeText(mContext,mContext.getResources().getString(R.string.article_marked_as_read_later), Toast.LENGTH_SHORT).show();
            } else {
                remove = true;
                v.setSelected(false);
                CommonUtilities.saveReadLater(mContext, true, mItem);
                Toast.makeText(mContext,mContext.getResources().getString(R.string.article_removed_from_read_later),Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                listener.onChanged(!remove, mItem.getItemID());
            }
        } else if (id == R.id.containerReadOnSite || id == R.id.imageViewWebviewIcon) {
            // Without a network connection, the click only shows a toast and logs an event. With
            // one, the article is marked read before opening.
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                CommonUtilities.markArticleAsRead(mContext, mItem);
                AnalyticsManager.log("Item opened in web view");
                // A supplied ItemViewActionListener takes precedence over the default readArticle
                // behavior.
                if (itemViewActionListener != null) {
                    itemViewActionListener.readOnWeb();
                } else {
                    CommonUtilities.readArticle(mContext, mItem);
                }
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
                AnalyticsManager.log("Network error reported");
            }

        } else if (id == R.id.imageViewShareIcon) {
            CommonUtilities.shareArticle(mContext, mItem, mShareTag);

        } else if (id == R.id.option_videos || id == R.id.option_more_sources) {
            // Both ids share one helper; the flag distinguishes a videos request from a
            // more-sources request.
            boolean itsVideosRequest = id == R.id.option_videos;
            intent = CommonUtilities.goToMoreCoverage(mContext, itsVideosRequest, mCluster);
        }

        // Only the more-coverage branch sets intent, and the context is cast to Activity to start
        // it.
        if (intent != null) {
            ((Activity)mContext).startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
        }
    }

    /**
     * Every setter is optional and build performs no checks. A listener built without a context or
     * item will fail when those are dereferenced.
     */
    public static class Builder {
        private Clusters cluster;
        private Context context;
        private RelatedItems item;
        private String tag;
        private OnReadLaterChangedListener listener;
        private ItemViewActionListener webListener;

        public Builder from(Context context){
            this.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster){
            this.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item){
            this.item = item;
            return this;
        }


        public Builder readLaterListener(OnReadLaterChangedListener listener){
            this.listener = listener;
            return this;
        }

        public Builder readOnWebListener(ItemViewActionListener listener){
            this.webListener = listener;
            return this;
        }

        public Builder shareTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ArticleOptionsListener build(){
            return new ArticleOptionsListener(this);
        }
    }

    public interface OnReadLaterChangedListener {
        /**
         * add is true when the item was just saved for later and false when it was removed.
         */
        void onChanged(boolean add, long itemId);
    }
}
