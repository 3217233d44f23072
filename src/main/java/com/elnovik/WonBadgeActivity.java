/*
 * Congratulates the user on a badge won or upgraded. The badge-obtained push notification opens it
 * with the extras badgeType and badgeLevel. It draws the badge as CreateBadgeTask does for the
 * profile's badge rows, says which badge was obtained (IStringHelper.getBadgeObtainedString) and
 * offers the way to the user's badges; close leaves the screen.
 */
package com.elnovik;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.strings.DefaultStringsHelper;

public class WonBadgeActivity extends ActionBarFragmentActivity {
    private static final String TAG = "WonBadgeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge_won);

        String badgeType = getIntent().getStringExtra("badgeType");
        int badgeLevel = getIntent().getIntExtra("badgeLevel", 0);
        if (TextUtils.isEmpty(badgeType) || badgeLevel < 1) {
            LogUtils.LOGW(TAG, "No badge to show");
            finish();
            return;
        }

        Badge badge = new Badge();
        badge.badgeType = badgeType;
        badge.ownedLevel = badgeLevel;
        badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();

        ImageView badgeImage = (ImageView) findViewById(R.id.badge_image);
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(badgeImage, null, badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ((TextView) findViewById(R.id.title)).setText(R.string.congratulations);
        ((TextView) findViewById(R.id.description))
                .setText(DefaultStringsHelper.create(this).getBadgeObtainedString(badge));

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = CommonUtilities.generateUserProfileIntent(WonBadgeActivity.this);
                intent.putExtra("showBadges", true);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
