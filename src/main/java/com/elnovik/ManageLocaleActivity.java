/*
 * Changes the content language (general settings › change language). Each locale the app config
 * offers (LocaleManager.getAvailableLocales) is a radio button named after its language, and the
 * current one is checked. Picking another calls LocaleManager.setLocale, which switches hosts and
 * subsystem and tells every manager and open feed; a Snackbar then names the new edition and
 * offers to revert to the previous one.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;
import java.util.Locale;

public class ManageLocaleActivity extends ActionBarFragmentActivity {

    private RadioGroup radioGroup;

    private final RadioGroup.OnCheckedChangeListener onLocalePicked = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton button = (RadioButton) group.findViewById(checkedId);
            if (button == null || !button.isChecked()) {
                return;
            }
            final String newLang = (String) button.getTag();
            final String oldLang = LocaleManager.getInstance().getCurrentLocale().getLang();
            if (newLang.equals(oldLang)) {
                return;
            }
            LocaleManager.getInstance().setLocale(newLang, ManageLocaleActivity.this);
            Snackbar.make(radioGroup, getString(R.string.locale_new_edition, getLanguageName(newLang)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.locale_revert, v -> {
                        LocaleManager.getInstance().setLocale(oldLang, ManageLocaleActivity.this);
                        checkCurrentLocale();
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_locale);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.change_language);
        }

        ((TextView) findViewById(R.id.locale_pick_title)).setText(R.string.change_language);
        ((TextView) findViewById(R.id.locale_pick_subtitle)).setText(R.string.change_source_language);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        List<SourceLocale> locales = LocaleManager.getInstance().getAvailableLocales();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (SourceLocale locale : locales) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.pick_locale_radiobutton, radioGroup, false);
            // Views inflated from one layout share its id; the group needs one per button.
            button.setId(View.generateViewId());
            button.setTag(locale.getLang());
            button.setText(getLanguageName(locale.getLang()));
            radioGroup.addView(button);
        }
        checkCurrentLocale();
    }

    /**
     * Checks the button of the current locale without treating it as a pick.
     */
    private void checkCurrentLocale() {
        radioGroup.setOnCheckedChangeListener(null);
        String current = LocaleManager.getInstance().getCurrentLocale().getLang();
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            if (current.equals(button.getTag())) {
                radioGroup.check(button.getId());
            }
        }
        radioGroup.setOnCheckedChangeListener(onLocalePicked);
    }

    /**
     * The language's own name for itself, e.g. "de" gives "Deutsch" and "en" gives "English".
     */
    private static String getLanguageName(String lang) {
        Locale locale = new Locale(lang);
        String name = locale.getDisplayLanguage(locale);
        if (name.isEmpty()) {
            return lang;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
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
