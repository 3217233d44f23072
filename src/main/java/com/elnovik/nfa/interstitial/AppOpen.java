/*
 * Shows an AppLovin app-open ad whenever the process comes to the foreground, and keeps an ad
 * loading between shows. The context-only constructor registers with the process lifecycle, sets
 * itself as the ad listener and starts the first load. After that, each hide or failed load starts
 * another load.
 */
package com.elnovik.nfa.interstitial;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.LogUtils;

public class AppOpen implements LifecycleObserver, MaxAdListener {
  private MaxAppOpenAd appOpenAd;
  private final Context context;
  private boolean canShowAds;

  /**
   * Only stores the given ad and context; unlike the other constructor it registers no lifecycle
   * observer and sets no listener.
   */
  public AppOpen(MaxAppOpenAd appOpenAd, Context context) {
    this.appOpenAd = appOpenAd;
    this.context = context;
  }

  public AppOpen(Context context) {
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    this.context = context;
    appOpenAd = new MaxAppOpenAd(ApplovinIntAndNative.getInstance(context).applovinAppOpenAdUnitId(), context);
    appOpenAd.setListener(this);

    appOpenAd.loadAd();

  }

  /**
   * Shows the ad if possible.
   */
  private void showAdIfReady() {

    System.out.println("canShowAds112112 "+AdsRemovalHelper.canShowAdsCached());

    // Returns early when the cached check says ads may not be shown, without starting a load.
    if (!AdsRemovalHelper.canShowAdsCached()) {
      return;
    }

    // Show the ad when ready, otherwise request a new one
    if (appOpenAd != null && AppLovinSdk.getInstance(context).isInitialized()) {

      // A ready ad is shown; otherwise a load starts so a later foreground event can show it.
      if (appOpenAd.isReady()) {
        appOpenAd.showAd(ApplovinIntAndNative.getInstance(context).applovinAppOpenAdUnitId());
      } else {
        appOpenAd.loadAd();
      }
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    showAdIfReady();
  }

  @Override
  public void onAdLoaded(MaxAd maxAd) {
    LogUtils.LOGD("onAdLoaded Applovin Appopen");
  }

  @Override
  public void onAdDisplayed(MaxAd maxAd) {
    LogUtils.LOGD("onAdDisplayed Applovin Appopen");
  }

  @Override
  public void onAdHidden(MaxAd maxAd) {
    // Reloads after each close so the next foreground event can find an ad ready.
    appOpenAd.loadAd();
  }

  @Override
  public void onAdClicked(MaxAd maxAd) {
    LogUtils.LOGD("onAdClicked Applovin Appopen");
  }

  @Override
  public void onAdLoadFailed(String s, MaxError maxError) {
    // Retries at once after each failed load, with no delay or limit.
    appOpenAd.loadAd();
  }

  @Override
  public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
    LogUtils.LOGD("onAdDisplayFailed Applovin Appopen");
  }
}
