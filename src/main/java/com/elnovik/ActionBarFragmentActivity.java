/*
 * Base of the app's screens with an action bar. It keeps each screen bound to the Custom Tabs
 * service while started, so articles opened from it get a session (mCustomTabActivityHelper,
 * used by CustomTabActivityHelper.openCustomTab). markEngagementsAsSeen marks the engagement a
 * push notification told of as clicked once its screen opens: the notification's intent carries
 * the engagement's type ("bundle_ug_type"), time ("bundle_time"), item ("itemID") and comment
 * ("bundle_comment_id").
 * While created, a screen follows the ads-removal status (trial started, ads-free changed, ads
 * removal purchased) and applies it to its ads through initAdManagers.
 * While resumed, a screen catches the badge pushes FCMMessagingService broadcasts when the app is
 * open: a won badge opens WonBadgeActivity, a dusty or clean one is told with the notification's
 * texts.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.List;

public class ActionBarFragmentActivity extends AppCompatActivity {

    public CustomTabActivityHelper mCustomTabActivityHelper;
    protected AdsRemovalHelper adsRemovalHelper;

    private final BroadcastReceiver adsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initAdManagers();
        }
    };

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.EVENT_WON_BADGE.equals(intent.getAction())) {
                startActivity(new Intent(context, WonBadgeActivity.class).putExtras(intent));
            } else if (Constants.EVENT_DUSTY_BADGE.equals(intent.getAction())) {
                Toast.makeText(context, getString(R.string.notification_badge_dusty_title) + "\n"
                        + getString(R.string.notification_badge_dusty_desc), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.notification_badge_cleaned, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        IntentFilter filter = new IntentFilter("EVENT_IAB_TRIAL_STARTED");
        filter.addAction("EVENT_ADSFREE_CHANGED");
        filter.addAction("EVENT_AD_REMOVAL_PURCHASED");
        LocalBroadcastManager.getInstance(this).registerReceiver(adsStatusReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.EVENT_WON_BADGE);
        filter.addAction(Constants.EVENT_DUSTY_BADGE);
        filter.addAction(Constants.EVENT_CLEAN_AGAIN_BADGE);
        ContextCompat.registerReceiver(this, badgeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(badgeReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adsStatusReceiver);
        super.onDestroy();
    }

    /**
     * Lets the screen's native ads show or not, as the ads-removal status says.
     */
    protected void initAdManagers() {
        if (this instanceof NativeAdsManager.INativeAdActivity) {
            List<NativeAdsManager> managers = ((NativeAdsManager.INativeAdActivity) this).getManagers();
            if (managers != null) {
                for (NativeAdsManager manager : managers) {
                    manager.setCanShowAds(adsRemovalHelper.showAds());
                }
            }
        }
    }

    /**
     * The feedback screen's action bar: its title and the way back.
     */
    protected void setUpActionBarFeedback() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.send_feedback);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    public void markEngagementsAsSeen(Intent intent) {
        if (intent == null) {
            return;
        }
        String engagementType = intent.getStringExtra("bundle_ug_type");
        if (TextUtils.isEmpty(engagementType)) {
            return;
        }
        UserEngagement engagement = new UserEngagement(engagementType, intent.getLongExtra("bundle_time", 0L));
        engagement.details = new UserEngagementsDetails();
        engagement.details.itemId = intent.getLongExtra("itemID", 0L);
        engagement.details.objectID = engagement.details.itemId;
        engagement.details.commentId = intent.getLongExtra("bundle_comment_id", 0L);
        UserProfileManager.getInstance(this).markEngagementAsClicked(engagement);
    }
}
