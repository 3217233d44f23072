/*
 * The launcher screen: shows splash_logo while AppConfigTask loads the remote app config, hands it
 * to the application, then opens MainActivity. When the config can't be had, the one saved at the
 * last start is used; with none saved there is nothing to show, so the splash stays and says so.
 * While ads may be shown, the mediated interstitial starts loading as MainActivity is opened: it
 * follows this screen into MainActivity and shows there when it has loaded by then
 * (NFAInterstitialManager), and is done with once dismissed.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.tasks.AppConfigTask;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;

public class SplashActivity extends AppCompatActivity implements AppConfigTask.AppConfigResult {
    private static final String TAG = "SplashActivity";
    static final String APP_CONFIG_URL = "https://config.elnovik.test/config/android/app_config.json";

    private NFAInterstitialManager interstitialManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_logo);
        new AppConfigTask(this, getApplicationContext()).execute(APP_CONFIG_URL);
    }

    @Override
    public void onReceiveResult(String result) {
        if (!ElnoVikApplication.getinstance().setAppConfig(result)) {
            onReceiveError();
            return;
        }
        openMain();
    }

    @Override
    public void onReceiveError() {
        LogUtils.LOGW(TAG, "No app config from the server");
        if (TextUtils.isEmpty(ElnoVikApplication.getinstance().config.contentHost)) {
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            return;
        }
        openMain();
    }

    private void openMain() {
        if (isFinishing()) {
            return;
        }
        if (AdsRemovalHelper.canShowAdsCached()) {
            interstitialManager = new NFAInterstitialManager(this, new InterstitialItem.OnInterstitialDismissedListener() {
                @Override
                public void onDismissed() {
                    interstitialManager.onDestroy();
                }
            });
        }
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
