/*
 * Runs the screen for writing a soapbox post or poll, editing an existing post, and keeping one
 * unsent draft in shared preferences under "sp_draft". onCreate reads any saved draft and the
 * intent extras, builds the views, then fills them from the edited entry or the draft. The post
 * button validates input and hands it to SoapboxManager, whose listener replies by setting
 * createdEntry and calling finish. Every exit (finish, up navigation, back) goes through
 * setActivityResult: it returns the new entry with RESULT_OK or saves the current input as a
 * draft. The manager listener is attached only between onStart and onStop.
 */
package com.elnovik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.tasks.GetSoapboxPostTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ComposeSoapboxEntryActivity extends AppCompatActivity
        implements PollDurationPickerDialog.OnPollLengthValueSet {
    private static final String TAG = "com.elnovik.ComposeSoapboxEntryActivity";
    /**
     * With the cap at Integer.MAX_VALUE, the checks against it only trip at that child count, so
     * the number of option rows is effectively unbounded.
     */
    private static final int MAX_POLL_OPTIONS = Integer.MAX_VALUE;
    private static final int MIN_POLL_OPTIONS = 2;

    private Toolbar toolbar;
    private EditText editBody;
    private EditText editTitle;
    private Button buttonPost;
    private ImageView pollIcon;
    private ViewGroup pollLengthContainer;
    private TextView pollLengthTitle;
    private TextView pollLength;
    private ViewGroup pollContainer;
    private ViewGroup optionsContainer;
    private ImageView iconAddOption;
    private boolean isPollMode;
    private TextWatcher textWatcher;
    /**
     * Poll duration in milliseconds; it goes to createPoll and into the draft's expirationDate.
     */
    private long pollLengthValue;
    private SoapboxManager mgr;
    /**
     * Set only by the manager listener; a non-null value makes setActivityResult return RESULT_OK
     * instead of saving a draft.
     */
    private SoapboxEntry createdEntry;
    private SoapboxEntry editedEntry;
    private String mailbox;
    private GetSoapboxPostTask getSoapboxPostTask;
    private boolean isEditMode;
    private boolean isDraft;

    /**
     * Both success callbacks store the result before calling finish, because finish reads
     * createdEntry through setActivityResult.
     */
    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            createdEntry = entry;
            finish();
        }

        @Override
        public void onPostEdited(SoapboxEntry entry) {
            createdEntry = entry;
            finish();
        }

        @Override
        public void onError(int errorType, Object... args) {
            if (errorType == SoapboxManager.ERROR_BAD_WORDS) {
                Snackbar.make(buttonPost,
                        getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(buttonPost, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_soapbox_entry);

        // Set before initViews because initViews writes this value into the poll length label; the
        // 3-day default is used when no saved state or poll draft replaces it.
        pollLengthValue = TimeUnit.DAYS.toMillis(3);

        if (savedInstanceState != null) {
            pollLengthValue = savedInstanceState.getLong("duration", TimeUnit.DAYS.toMillis(3));
        }

        mgr = SoapboxManager.getInstance(this);
        // Read before initDraft runs, and also used below to decide whether to seed empty option
        // rows.
        isDraft = hasDraft();
        mailbox = getIntent().getExtras().getString("mailbox", "");
        // Must run before initEdit, initDraft and addPollOption, which all use the views and the
        // text watcher created here.
        initViews();

        long itemID = getIntent().getLongExtra("itemID", -1L);
        int type = getIntent().getIntExtra("bundle_sp_entry_type", -1);
        // An itemID extra selects edit mode and wins over any stored draft.
        if (itemID != -1L) {
            // edit mode
            initEdit(itemID, type);
        } else if (isDraft) {
            // try to create from draft
            initDraft();
        }

        // Two blank option rows are seeded only when no draft was restored; a restored poll draft
        // tops itself up to two rows in initDraft instead.
        if (!isDraft) {
            addPollOption(false);
            addPollOption(false);
        }
    }

    private void initDraft() {
        try {
            String s = SharedPreference.readString("sp_draft", "");
            // A malformed string makes Gson throw a RuntimeException, which the catch below
            // handles; hasDraft has already ensured the string is not empty.
            final SoapboxEntry draft = new Gson().fromJson(s, SoapboxEntry.class);
            if (draft.isPoll()) {
                // Poll
                isPollMode = true;
                editTitle.setText(draft.title);
                pollLength.setText(DateTimeUtil.formatDuration(draft.expirationDate));
                if (draft.options != null) {
                    for (String option : draft.options) {
                        addPollOption(option, false);
                    }
                }
                // The draft stores the duration chosen in the picker, not a date, so it goes
                // straight back into pollLengthValue and replaces any value restored from saved
                // state.
                pollLengthValue = draft.expirationDate;
                int optionsLength = optionsContainer.getChildCount();
                // Tops the poll up to the two-option minimum: a draft with one option gets one
                // blank row, a draft with none gets two, and a draft with three gets none, because
                // 2 - 3 is negative.
                for (int i = 0; i < MIN_POLL_OPTIONS - optionsLength; i++) {
                    addPollOption(false);
                }
            } else {
                // Post
                isPollMode = false;
                editTitle.setText(draft.title);
                editBody.setText(draft.body);

            }
            updateUi();
            getSupportActionBar().setSubtitle(R.string.saved_draft);
            updatePostButtonEnableState();
        } catch (RuntimeException e) {
            e.printStackTrace();
            LogUtils.LOGI(TAG, "Could not parse draft from SharedPreference");
            // Blanks the stored draft so the same bad data is not parsed again on the next launch,
            // and lets onCreate seed the option rows as for no draft.
            SharedPreference.writeString("sp_draft", "");
            isDraft = false;
        }
    }

    private void initEdit(long itemID, int type) {
        getSupportActionBar().setTitle(R.string.edit_post);
        isEditMode = true;
        // Reads the cached entry for this mailbox, id and type; if it is null the fields stay
        // empty.
        editedEntry = DataManager.getInstance().getSoapboxEntry(mailbox, itemID, type);
        if (editedEntry != null) {
            editTitle.setText(editedEntry.title);
            if (TextUtils.isEmpty(editedEntry.body)) {
                // A cached entry may have a title but no body, so the body is loaded
                // asynchronously.
                fetchPost(editedEntry);
            } else {
                editBody.setText(editedEntry.body);
            }
        }
        // Hiding the poll toggle keeps edit mode in post mode, which is the only branch of the
        // post button that calls editPost.
        pollIcon.setVisibility(View.GONE);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.compose);
        }

        editTitle = (EditText) findViewById(R.id.edit_title);
        editBody = (EditText) findViewById(R.id.edit_body);
        buttonPost = (Button) findViewById(R.id.button_post);
        pollIcon = (ImageView) findViewById(R.id.icon_poll);
        pollLengthContainer = (ViewGroup) findViewById(R.id.container_poll_duration);
        pollLengthTitle = (TextView) findViewById(R.id.text_poll_length_title);
        UIUtils.tintDrawables(pollLengthTitle, ContextCompat.getColor(this, R.color.comment_actions_default));
        pollLength = (TextView) findViewById(R.id.text_poll_length);
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
        pollLengthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PollDurationPickerDialog dialog = new PollDurationPickerDialog();
                dialog.show(getSupportFragmentManager(), PollDurationPickerDialog.TAG);
            }
        });
        pollContainer = (ViewGroup) findViewById(R.id.container_poll);
        optionsContainer = (ViewGroup) findViewById(R.id.options_container);
        // Switching mode changes only visibility and tint in updateUi; text typed in the hidden
        // fields is kept and can reappear on switching back.
        pollIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPollMode) {
                    isPollMode = false;
                } else {
                    isPollMode = true;
                }
                updateUi();
            }
        });

        // One watcher is shared by title, body and every option row, so typing in any of them
        // re-checks the post button.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePostButtonEnableState();
            }
        };

        iconAddOption = (ImageView) findViewById(R.id.icon_add_option);
        iconAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPollOption(true);
                if (optionsContainer.getChildCount() == MAX_POLL_OPTIONS) {
                    iconAddOption.setVisibility(View.INVISIBLE);
                }
            }
        });

        editBody.addTextChangedListener(textWatcher);
        editTitle.addTextChangedListener(textWatcher);

        // Shows a wait message and returns without finishing; the activity closes only when the
        // manager listener reports success.
        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInputValid()) {
                    Snackbar.make(buttonPost, R.string.please_wait, Snackbar.LENGTH_LONG).show();
                    // The poll branch is checked before edit mode, but edit mode hides the poll
                    // toggle, so editing always takes the post branch.
                    if (isPollMode) {
                        ArrayList<String> options = getOptionsStrings();
                        String title = editTitle.getText().toString();
                        mgr.createPoll(title, options, pollLengthValue, mailbox);
                    } else {
                        String title = editTitle.getText().toString();
                        String body = editBody.getText().toString();
                        if (isEditMode) {
                            mgr.editPost(editedEntry, title, body);
                        } else {
                            mgr.createPost(title, body, mailbox);
                        }
                    }
                }
            }
        });
    }

    /**
     * The button is enabled when the title is non-empty and either the body is non-empty or there
     * are at least two filled options. Poll duration is checked only by isInputValid when the
     * button is pressed.
     */
    public void updatePostButtonEnableState() {
        boolean hasTitle;
        boolean hasContent;
        if (isPollMode) {
            hasTitle = !TextUtils.isEmpty(editTitle.getText().toString());
            hasContent = getOptionsStrings().size() >= MIN_POLL_OPTIONS;
        } else {
            hasTitle = !TextUtils.isEmpty(editTitle.getText().toString());
            hasContent = !TextUtils.isEmpty(editBody.getText().toString());
        }
        buttonPost.setEnabled(hasContent && hasTitle);
    }

    /**
     * Blank rows are skipped, so three rows with one filled return a list of size 1, which is
     * below MIN_POLL_OPTIONS.
     */
    public ArrayList<String> getOptionsStrings() {
        ArrayList<String> options = new ArrayList<>();
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            EditText editOption = (EditText) optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            if (editOption != null) {
                String s = editOption.getText().toString();
                if (!TextUtils.isEmpty(s)) {
                    options.add(s);
                }
            }
        }
        return options;
    }

    private void updateUi() {
        if (isPollMode) {
            UIUtils.tintImageView(pollIcon, ContextCompat.getColor(this, R.color.blue));
            editBody.setVisibility(View.GONE);
            pollContainer.setVisibility(View.VISIBLE);
        } else {
            UIUtils.tintImageView(pollIcon, ContextCompat.getColor(this, R.color.widget_disabled));
            pollContainer.setVisibility(View.GONE);
            editBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on click and repeats the button-state checks, adding the poll duration check through
     * SoapboxManager.isValidPollLength.
     */
    private boolean isInputValid() {
        boolean invalid;
        if (!isPollMode) {
            invalid = TextUtils.isEmpty(editBody.getText().toString()) || TextUtils.isEmpty(editTitle.getText().toString());
            return !invalid;
        } else {
            invalid = TextUtils.isEmpty(editTitle.getText().toString());
            invalid = invalid || getOptionsStrings().size() < MIN_POLL_OPTIONS;
            invalid = invalid || !SoapboxManager.isValidPollLength(pollLengthValue);
            return !invalid;
        }
    }

    /**
     * Callback from PollDurationPickerDialog; the value is stored without checks here and is
     * checked only when the user posts.
     */
    @Override
    public void onPollLengthSet(long millis) {
        pollLengthValue = millis;
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
    }

    /**
     * The result is set before super.finish so the caller receives RESULT_OK with the entry, or
     * the saved-draft marker.
     */
    @Override
    public void finish() {
        setActivityResult();
        hideKeyboard();
        super.finish();
    }

    public void setActivityResult() {
        // Success stores the entry in DataManager, puts its id and type into the intent for the
        // caller, and clears the draft.
        if (createdEntry != null) {
            DataManager.getInstance().storeSoapboxEntry(mailbox, createdEntry);
            getIntent().putExtra("itemID", createdEntry.getId());
            getIntent().putExtra("bundle_sp_entry_type", createdEntry.getType());
            setResult(RESULT_OK, getIntent());
            SharedPreference.writeString("sp_draft", "");
        } else {
            // Any other exit saves the input as a draft, including leaving edit mode without
            // saving the edit.
            saveAsDraft();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same result and draft path as finish.
        setActivityResult();
        hideKeyboard();
        return super.onSupportNavigateUp();
    }

    private void hideKeyboard() {
        // The body field's window token serves the whole window, so this hides the keyboard
        // whichever field has focus.
        editBody.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editBody.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the poll duration is kept here; onCreate reads it back under the same key with the
        // same 3-day default.
        outState.putLong("duration", pollLengthValue);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // The default back handling finishes the activity, so the overridden finish still stores
        // the result or the draft.
        super.onBackPressed();
    }

    private void fetchPost(final SoapboxEntry entry) {
        if (entry.isPost()) {
            // A fetch that is still running is cancelled so that two loads cannot both write into
            // the body.
            if (getSoapboxPostTask != null && getSoapboxPostTask.getStatus() == AsyncTask.Status.RUNNING) {
                getSoapboxPostTask.cancel(true);
            }
            if (TextUtils.isEmpty(entry.body)) {
                editBody.setHint(getString(R.string.loading));
            }
            getSoapboxPostTask = new GetSoapboxPostTask(new TaskListener<SoapboxEntry>() {
                @Override
                public void onSuccess(SoapboxEntry post) {
                    // The callback can arrive after the activity is gone, so it returns without
                    // touching views in that case.
                    if (CommonUtilities.isActivityDestroyed(ComposeSoapboxEntryActivity.this)) {
                        return;
                    }
                    DataManager.getInstance().storeSoapboxEntry(mailbox, post);
                    editBody.setText(post.body);
                }

                @Override
                public void onError() {
                    editBody.setHint(getString(R.string.unknown_error));
                }
            }, this);

            // Runs on the shared thread pool, not the default serial executor; onStop cancels it.
            getSoapboxPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        }
    }

    public void onClearClicked(View v) {
        // The clicked clear icon sits directly inside its option row, so its parent is the row to
        // remove.
        ViewGroup item = (ViewGroup) v.getParent();
        optionsContainer.removeView(item);

        // Renumbers the hints of the rows that remain and resets the clear icons: with more than
        // two rows all show, otherwise the first two hide. Removing one of three rows leaves two,
        // and both icons become invisible.
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            int optionsLength = optionsContainer.getChildCount();
            EditText et = (EditText) optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            et.setHint(getString(R.string.option, i+1));
            ImageView cancel = (ImageView) optionsContainer.getChildAt(i).findViewById(R.id.icon_clear_option);
            if (optionsLength > MIN_POLL_OPTIONS) {
                cancel.setVisibility(View.VISIBLE);
            } else if (i < MIN_POLL_OPTIONS) {
                cancel.setVisibility(View.INVISIBLE);
            } else {
                cancel.setVisibility(View.VISIBLE);
            }
        }
        iconAddOption.setVisibility(View.VISIBLE);
        // Uses the stricter isInputValid, so a poll with an invalid duration also disables the
        // button here.
        buttonPost.setEnabled(isInputValid());
    }

    private void addPollOption(boolean withFocus) {
        addPollOption(null, withFocus);
    }

    private void addPollOption(String optionText, boolean withFocus) {
        if (optionsContainer.getChildCount() == MAX_POLL_OPTIONS) {
            return;
        }
        ViewGroup staticOption = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.create_poll_option_layout, optionsContainer, false);
        EditText editOption = (EditText) staticOption.findViewById(R.id.edit_option);
        if (!TextUtils.isEmpty(optionText)) {
            editOption.setText(optionText);
        }
        // The watcher is attached before addView so that typing in the new row updates the post
        // button.
        editOption.addTextChangedListener(textWatcher);
        optionsContainer.addView(staticOption);
        int optionsLength = optionsContainer.getChildCount();
        // The hint number is the new child count, so the third row added reads as option 3.
        editOption.setHint(getString(R.string.option, optionsLength));
        if (withFocus)
            editOption.requestFocusFromTouch();

        if (optionsLength > MIN_POLL_OPTIONS) {
            ImageView cancel = (ImageView) staticOption.findViewById(R.id.icon_clear_option);
            cancel.setVisibility(View.VISIBLE);
        }

        // Once a third row exists every row gets a clear icon, including the first two, which only
        // onClearClicked hides again.
        if (optionsContainer.getChildCount() > MIN_POLL_OPTIONS) {
            for (int i = 0; i < optionsContainer.getChildCount(); i++) {
                ViewGroup optionRow = (ViewGroup) optionsContainer.getChildAt(i);
                ImageView cancel = (ImageView) optionRow.findViewById(R.id.icon_clear_option);
                cancel.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered only while the activity is started, so manager callbacks that
        // arrive while it is stopped do not reach it.
        mgr.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mgr.removeListener(listener);
        if (getSoapboxPostTask != null) {
            getSoapboxPostTask.cancel(true);
        }
    }


    private void saveAsDraft() {
        JsonObject draft = new JsonObject();
        if (isPollMode) {
            // A poll with no title and no filled options clears the stored draft instead of saving
            // an empty one.
            if (TextUtils.isEmpty(editTitle.getText().toString()) && getOptionsStrings().isEmpty()) {
                SharedPreference.writeString("sp_draft", "");
                return;
            }
            JsonArray jsonElements = new JsonArray();
            for (String s : getOptionsStrings()) {
                jsonElements.add(s);
            }
            // The pollID, postID and type values mark which kind of draft this is; title, options,
            // body and expirationDate are read back by Gson in initDraft.
            draft.addProperty("pollID", 1);
            draft.addProperty("title", editTitle.getText().toString());
            draft.add("options", jsonElements);
            draft.addProperty("expirationDate", pollLengthValue);
        } else {
            if (TextUtils.isEmpty(editTitle.getText().toString()) && TextUtils.isEmpty(editBody.getText().toString())) {
                SharedPreference.writeString("sp_draft", "");
                return;
            }
            draft.addProperty("postID", 1);
            draft.addProperty("type", 1);
            draft.addProperty("title", editTitle.getText().toString());
            draft.addProperty("body", editBody.getText().toString());
        }
        // The savedDraft extra and RESULT_CANCELED tell the caller that nothing was posted but the
        // input was kept. Only one draft exists because the key is fixed and the mailbox is not
        // stored.
        getIntent().putExtra("savedDraft", true);
        setResult(RESULT_CANCELED, getIntent());
        SharedPreference.writeString("sp_draft", draft.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_soapbox, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            // Clearing wipes the stored draft and all fields but keeps the current mode, then
            // reseeds the two required option rows.
            SharedPreference.writeString("sp_draft", "");
            getSupportActionBar().setSubtitle("");
            editBody.setText("");
            editTitle.setText("");
            optionsContainer.removeAllViews();
            addPollOption(false);
            addPollOption(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty stored string is how both clearing and a failed parse mark that no draft exists.
     */
    public boolean hasDraft() {
        String s = SharedPreference.readString("sp_draft", "");
        return !TextUtils.isEmpty(s);
    }

}
