/*
 * Runs the general settings tab. Two switches are persisted to preferences, links open source and
 * language management, and icon taps show a tooltip popup. A source suggestion form is sent
 * through an email chooser. Views are bound and the switches set from preferences in initViews,
 * and only afterwards does setToggleSwitchListeners attach listeners. Restoring the saved state
 * therefore writes nothing back and logs no analytics. The isMailClientOpened flag, set by onStop
 * and cleared by onPause, decides whether onActivityResult clears the form.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.elnovik.ManageLocaleActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.util.List;

public class GeneralSettingsFragment extends Fragment {

    SwitchCompat toggleSwitchSkipToSite;
    /**
     * True only when onStop has run since the last onPause, i.e. the fragment was fully covered.
     * onActivityResult uses it to clear the form after the mail chooser.
     */
    private boolean isMailClientOpened;
    /**
     * Set as the intent data so ACTION_SENDTO resolves to mail apps.
     */
    private final String MAIL_TO = "mailto:suggestions@mail.example";
    private EditText edtSourceUrl;
    private EditText edtRssUrl;
    private EditText edtWhySource;
    /**
     * One popup is shared by all tooltip icons, so only one tooltip shows at a time and a tap on
     * any icon while it is showing just closes it.
     */
    private PopupWindow popup;
    private Animation extra_zoom_in_animation;
    private Button buttonSend;
    private TextView manageSources, changeLanguage;
    SwitchCompat toggleSwitchExternalBrowser;

    public GeneralSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_general, null);
        initViews(view);
        setToggleSwitchListeners();
        return view;
    }

    private void initViews(View view) {
        manageSources = view.findViewById(R.id.manage_sources);
        changeLanguage = view.findViewById(R.id.change_lang);

        toggleSwitchSkipToSite = view.findViewById(R.id.toggleSwitchSkipToSite);
        toggleSwitchExternalBrowser = view.findViewById(R.id.toggleSwitchExternalBrowser);


        TextView policyView;
        policyView = view.findViewById(R.id.ccpa_message);
        // Html.fromHtml plus LinkMovementMethod makes the links in the string resource tappable.
        policyView.setText(Html.fromHtml(getString(R.string.ccpa_message)));
        policyView.setMovementMethod(LinkMovementMethod.getInstance());


        edtSourceUrl = view.findViewById(R.id.edtSourceUrl);

        Resources resources = getResources();
        AssetManager assets = resources.getAssets();
        String openSansRegularFont = resources.getString(R.string.font_open_sans_regular);
        Typeface font = Typeface.createFromAsset(assets, openSansRegularFont);


        edtRssUrl = view.findViewById(R.id.edtRssUrl);
        edtRssUrl.setTypeface(font);

        edtWhySource = view.findViewById(R.id.edtWhySource);
        edtWhySource.setTypeface(font);

        buttonSend = view.findViewById(R.id.buttonSend);
        buttonSend.setAllCaps(true);

        // Runs before listeners are attached, so setting the state here does not trigger the
        // preference write or the analytics call.
        if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
            toggleSwitchSkipToSite.setChecked(true);
        } else {
            toggleSwitchSkipToSite.setChecked(false);
        }

        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
            toggleSwitchExternalBrowser.setChecked(true);
        } else {
            toggleSwitchExternalBrowser.setChecked(false);
        }

        popup = new PopupWindow(getActivity());

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);

        ImageView imgPopupSkipToSite = view.findViewById(R.id.ImgPopupSkipToSite);


        // Each icon's tag holds its tooltip text, which tooltipListener reads back with a String
        // cast.
        imgPopupSkipToSite.setTag(getActivity().getResources().getString(R.string.always_skip_to_site_info));
        imgPopupSkipToSite.setOnClickListener(tooltipListener);

        ImageView imgPopupexternalBrowser = view.findViewById(R.id.ImgPopupExternalBrowser);
        imgPopupexternalBrowser.setTag(getActivity().getResources().getString(R.string.external_browser_info));
        imgPopupexternalBrowser.setOnClickListener(tooltipListener);

        ImageView imgPopupSuggestSource = view.findViewById(R.id.ImgPopupSuggestSource);
        imgPopupSuggestSource.setTag(getActivity().getResources().getString(R.string.suggest_source_tooltip));
        imgPopupSuggestSource.setOnClickListener(tooltipListener);

        manageSources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManageSourceActivity.class);
                startActivity(intent);

            }
        });

        List<SourceLocale> availableLocales = LocaleManager.getInstance().getAvailableLocales();
        // The entry is hidden only when no locales exist; a single locale still shows it.
        if (availableLocales.isEmpty()) {
            changeLanguage.setVisibility(View.GONE);
        } else {
            changeLanguage.setVisibility(View.VISIBLE);
        }
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManageLocaleActivity.class);
                startActivity(intent);
            }
        });


    }

    private void setToggleSwitchListeners() {

        toggleSwitchSkipToSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("skipToSiteEnabled", isChecked);
                AnalyticsManager.setUserProperty("Skip to site enabled", isChecked);
            }
        });

        toggleSwitchExternalBrowser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("externalBrowserEnabled", isChecked);
            }
        });

        buttonSend.setOnClickListener(sendButtonClickListener);
    }

    private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String sourcevalue = edtSourceUrl.getText().toString();
            String rssvalue = edtRssUrl.getText().toString();
            String whyvalue = edtWhySource.getText().toString();

            // The toast appears only when all three fields are empty; any one filled field is
            // enough to send.
            if (sourcevalue.equals("") && rssvalue.equals("") && whyvalue.equals("")) {
                Toast t = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enterSourceEmpty), Toast.LENGTH_SHORT);
                t.show();
            } else {
                shareByMail(sourcevalue, rssvalue, whyvalue);
            }
        }
    };

    /**
     * Tapping any tooltip icon while the popup is showing only dismisses it, and a second tap then
     * opens the tooltip for that icon.
     */
    private View.OnClickListener tooltipListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow((ImageView) v, (String) v.getTag());
            }
        }
    };

    /**
     * Builds the body as three "label: value" lines separated by blank lines, with the app name as
     * subject. Empty values still appear with their labels.
     */
    public void shareByMail(String sourceString, String rssUrlString, String whyString) {
        Resources resources = getActivity().getResources();

        String subject = resources.getString(R.string.app_name);

        String sourcestr = resources.getString(R.string.suggest_a_source);
        String rssUrlstr = resources.getString(R.string.rss_url);
        String whyStr = resources.getString(R.string.why_this_source);
        String message = sourcestr + ": " + sourceString + "\n\n" + rssUrlstr + ": " + rssUrlString + "\n\n" + whyStr + ": " + whyString;

        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SENDTO);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        Uri data = Uri.parse(MAIL_TO);
        emailIntent.setData(data);

        // Request code 101 is not checked in onActivityResult; any result clears the form when the
        // flag allows it.
        startActivityForResult(Intent.createChooser(emailIntent, getActivity().getString(R.string.suggest_a_source)), Constants.SUGGEST_SOURCE_INTENT);


        AnalyticsManager.log("User will send mail for source");
        // Keeps the soft keyboard hidden when the user comes back from the mail app.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The anchor's window position is shifted up 62 px for the skip-to-site icon and 34 px for the
     * others. A dp-converted x offset (-1000 dp for the Hebrew app, else 5 dp) and a -80 dp y
     * offset are then added. For example, an anchor at (100, 500) on the skip icon gives p = (100,
     * 438) before those offsets.
     */
    protected void showPopupWindow(ImageView anchorView, String msgToShow) {
        int[] loc = new int[2];
        anchorView.getLocationInWindow(loc);
        Point p = new Point();
        if(anchorView.getId() == R.id.ImgPopupSkipToSite){
            p.x = loc[0];
            p.y = loc[1] - 62;
        }
        else{
            p.x = loc[0];
            p.y = loc[1] - 34;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View tipLayout = inflater.inflate(R.layout.tooltip_layout, null);
        TextView txtTooltip = (TextView) tipLayout.findViewById(R.id.txtTooltip);
        txtTooltip.setText(msgToShow);

        // Tapping the tooltip text itself also closes the popup.
        txtTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        popup.setContentView(tipLayout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable makes the popup take touch and key events, so Back closes it instead of the
        // screen.
        popup.setFocusable(true);

        int offset;
        if (ElnoVikApplication.isHebrewApp()) {
            offset = CommonUtilities.getSizeInDp(getActivity(), -1000);
        } else {
            offset = CommonUtilities.getSizeInDp(getActivity(), 5);
        }
        int offsetY = CommonUtilities.getSizeInDp(getActivity(), -80);

        popup.setBackgroundDrawable(new BitmapDrawable());

        popup.showAtLocation(tipLayout, Gravity.TOP, p.x + offset, p.y + offsetY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the chooser returns, the form is cleared only if onStop ran and no onPause
        // followed. That means the mail UI fully covered this screen, and a dismissed chooser that
        // never stopped it keeps the text.
        if (isMailClientOpened) {
            edtRssUrl.setText("");
            edtSourceUrl.setText("");
            edtWhySource.setText("");
        }
    }

    @Override
    public void onPause() {
        // Resetting here means a later onActivityResult clears the form only when onStop has run
        // after this pause.
        isMailClientOpened = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        isMailClientOpened = true;
        super.onStop();
    }

}
