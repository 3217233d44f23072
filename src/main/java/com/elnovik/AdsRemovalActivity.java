/*
 * The ads-removal screen (activity_ads_removal). It shows one of four states from AdsRemovalHelper
 * in its container: purchased (ads_removal_purchsed), on the free trial with its end date
 * (ads_removal_on_trial), trial over (ads_removal_after_trial) or no trial yet
 * (ads_removal_before_trial, with the start-trial button). Every state but the purchased one
 * offers the purchase at the store's price. The screen listens to the helper while started and to
 * its purchase and trial broadcasts, asks it for a fresh status each time it is shown, and redraws
 * when the status changes; the helper alone decides what counts as paid or on trial.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.DateTimeUtil;

public class AdsRemovalActivity extends ActionBarFragmentActivity implements AdsRemovalHelper.IABEventListener {

    private AdsRemovalHelper helper;
    private ViewGroup container;
    private ProgressBar progressBar;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_removal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.ads_removal_title);
        }

        container = (ViewGroup) findViewById(R.id.container);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        helper = AdsRemovalHelper.getInstance(this);
        showState();
    }

    /**
     * Replaces the container's content with the layout of the current status.
     */
    private void showState() {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        if (helper.purchasedAdRemoval()) {
            inflater.inflate(R.layout.ads_removal_purchsed, container, true);
            return;
        }

        View view;
        if (AdsRemovalHelper.onTrial()) {
            view = inflater.inflate(R.layout.ads_removal_on_trial, container, true);
            TextView endDate = (TextView) view.findViewById(R.id.end_date);
            long trialEndDate = getTrialEndDate();
            if (trialEndDate > 0) {
                endDate.setText(getString(R.string.app_free_until, DateTimeUtil.getFormattedDate(trialEndDate)));
            } else {
                endDate.setText(R.string.enjoy_trial);
            }
        } else if (helper.startedTrial()) {
            view = inflater.inflate(R.layout.ads_removal_after_trial, container, true);
        } else {
            view = inflater.inflate(R.layout.ads_removal_before_trial, container, true);
            view.findViewById(R.id.trial_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBar.setVisibility(View.VISIBLE);
                    helper.beginTrial();
                }
            });
        }

        TextView removeAds = (TextView) view.findViewById(R.id.remove_ads);
        String price = helper.getAdsRemovalPrice();
        removeAds.setText(TextUtils.isEmpty(price) ? getString(R.string.remove_ads)
                : getString(R.string.remove_ads) + " " + price);
        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.purchaseAdRemoval(AdsRemovalActivity.this);
            }
        });
    }

    /**
     * The trial's end as the last status check found it, or 0 while no check has completed in
     * this process (the helper then holds no status to read).
     */
    private long getTrialEndDate() {
        try {
            return helper.getTrialEndDate();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public void onConnected() {
        progressBar.setVisibility(View.GONE);
        showState();
    }

    @Override
    public void onError(int errorCode) {
        progressBar.setVisibility(View.GONE);
        Snackbar.make(container, R.string.connection_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void fireIAPDialogEvent(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.addListener(this);
        helper.checkAdRemovalStatus();
        IntentFilter filter = new IntentFilter("EVENT_AD_REMOVAL_PURCHASED");
        filter.addAction("EVENT_IAB_TRIAL_STARTED");
        filter.addAction("EVENT_ADSFREE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        showState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        helper.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
