/*
 * Builds and runs the phone settings screen: a scrollable form with profile text, notification
 * switches, two distance fields and read-aloud switches, plus a language picker and a
 * cloud-account section. onCreate loads the last stored values into the saved* fields, builds the
 * views through content(), then fills them from those values or from a restored instance-state
 * bundle. Each edit calls update(), which uses changed() to compare the form with the saved*
 * fields and enables saving only when something differs and both distances are valid.
 * saveSettings() writes the form to the database and shared preferences, then refreshes the saved*
 * fields. Account unlinking runs on one background thread guarded by accountBusy, and the account
 * section is rebuilt on the UI thread before and after each job.
 */
package dev.tracker.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PhoneSettingsActivity extends LocalizedActivity {
    /**
     * Upper bound for both distances, in meters. It is also the largest value the six-character
     * filter on the distance fields lets a user type, and the step buttons clamp to it.
     */
    private static final int MAX_RADIUS = 999999;
    /**
     * Instance-state key for the unsaved map-chat switch. The stored setting itself lives under
     * the key "open" in FieldMapChat's own preference store.
     */
    private static final String DRAFT_MAP_CHAT = "map_chat_open";

    private TrackerDatabase database;
    private CloudClient accountClient;
    private SharedPreferences preferences;
    private EditText proximity;
    private EditText farRange;
    private AutoCompleteTextView participantStatus;
    private EditText greeting;
    private Switch notifyNew;
    private Switch mapChat;
    private Switch messageWaypoints;
    private TextView state;
    private Button save;
    private Button language;
    /**
     * One switch per read-aloud notification type, filled in content(). EnumMap iterates in enum
     * declaration order, so building, saving and restoring all visit the types in the same order.
     */
    private final EnumMap<NotificationVoice.Type, Switch> voices =
            new EnumMap<>(NotificationVoice.Type.class);
    /**
     * Types whose read-aloud preference was on at the last load or save; compared with the
     * switches to detect unsaved changes.
     */
    private final EnumSet<NotificationVoice.Type> savedVoices =
            EnumSet.noneOf(NotificationVoice.Type.class);
    /**
     * The saved* fields hold the last stored values and are the baseline for changed(). They must
     * be refreshed after every successful write, or the save button stays enabled and leave()
     * warns about changes that are already stored.
     */
    private String savedStatus;
    private String savedGreeting;
    private boolean savedNotify;
    private boolean savedMapChat;
    private boolean savedMessageWaypoints;
    private int savedRadius;
    private int savedRange;
    /**
     * Adapter over earlier statuses from the database. refreshStatusHistory() replaces it after
     * each profile save so a newly saved status shows up in the suggestions.
     */
    private ArrayAdapter<String> statusHistory;
    private LinearLayout accountSection;
    /**
     * Single thread, so account jobs run one at a time in submission order; onDestroy stops it
     * with shutdownNow().
     */
    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();
    /**
     * True while an account job is queued or running. It is set and cleared only on the UI thread,
     * by accountWork and its posted completion, and read by renderAccount and onResume.
     */
    private boolean accountBusy;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiKit.configureSystemBars(this);
        // Preferences are opened first because the baseline distances, the waypoint switch and the
        // voice types below all read them.
        preferences = getSharedPreferences("iryum", MODE_PRIVATE);
        database = new TrackerDatabase(this);
        accountClient = new CloudClient(this);
        // Baselines come from three stores: the database for status, greeting and new-device
        // notices, FieldMapChat's settings for the map chat switch, and this activity's
        // preferences for the rest.
        savedStatus = database.phoneStatus();
        savedGreeting = database.phoneGreeting();
        savedNotify = database.notifyNewDevices();
        savedMapChat = FieldMapChat.settings(this).getBoolean("open", false);
        savedMessageWaypoints = preferences.getBoolean("chat_message_waypoints", false);
        savedRadius = preferences.getInt("proximity_meters", 0);
        savedRange = preferences.getInt("proximity_far_meters", 0);
        for (NotificationVoice.Type type : NotificationVoice.Type.values()) {
            if (type.enabled(preferences)) savedVoices.add(type);
        }
        // The views must exist before they are filled below. content() already attaches the text
        // watchers and switch listeners, so each setText below calls update(); switch listeners
        // fire only when the checked state actually changes.
        setContentView(content());
        // With no bundle the fields show the saved values. After recreation they show the drafts
        // written by onSaveInstanceState, falling back to the saved value when a key is missing.
        // Distances are kept as strings so an empty or partial entry survives recreation
        // unchanged.
        proximity.setText(saved == null ? Integer.toString(savedRadius)
                : saved.getString("radius", Integer.toString(savedRadius)));
        farRange.setText(saved == null ? Integer.toString(savedRange)
                : saved.getString("farRange", Integer.toString(savedRange)));
        for (NotificationVoice.Type type : voices.keySet()) {
            boolean checked = savedVoices.contains(type);
            voices.get(type).setChecked(saved == null ? checked
                    : saved.getBoolean(type.key, checked));
        }
        // The false argument sets the text without running the suggestion filter, so restoring the
        // value opens no dropdown.
        participantStatus.setText(saved == null ? savedStatus
                : saved.getString("participant_status", savedStatus), false);
        greeting.setText(saved == null ? savedGreeting : saved.getString("greeting", savedGreeting));
        notifyNew.setChecked(saved == null ? savedNotify : saved.getBoolean("notify_new", savedNotify));
        mapChat.setChecked(saved == null ? savedMapChat
                : saved.getBoolean(DRAFT_MAP_CHAT, savedMapChat));
        messageWaypoints.setChecked(saved == null ? savedMessageWaypoints
                : saved.getBoolean("chat_message_waypoints",
                savedMessageWaypoints));
        // This final call makes the on/off label and the save button match the filled form even
        // when no switch listener fired.
        update();
    }

    private View content() {
        LinearLayout root = column();
        root.setBackgroundColor(Color.WHITE);
        // Making the root focusable and giving it focus first keeps the first input field from
        // taking focus when the screen opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // The back arrow goes through leave(), so unsaved changes trigger the same confirmation as
        // the system back button.
        LinearLayout top = UiKit.topBar(this, AppLanguage.tr(R.string.ui_phone_settings),
                ignored -> leave());
        // Casts the top bar's second child to the title TextView so a long translated title can
        // wrap to two lines; the larger minimum bar height leaves room for them.
        TextView title = (TextView) top.getChildAt(1);
        title.setSingleLine(false);
        title.setMaxLines(2);
        top.setMinimumHeight(dp(64));
        root.addView(top, wrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = column();
        body.setPadding(dp(20), dp(16), dp(20), dp(24));
        LinearLayout identity = new LinearLayout(this);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout identityText = column();
        identityText.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_phone),
                22, UiKit.INK, true), wrap());
        LinearLayout.LayoutParams modelParams = wrap();
        modelParams.topMargin = dp(8);
        identityText.addView(UiKit.text(this, Build.MODEL, 14, UiKit.MUTED, false),
                modelParams);
        identity.addView(identityText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView phoneImage = new ImageView(this);
        phoneImage.setImageResource(R.drawable.phone_device);
        phoneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        phoneImage.setContentDescription(AppLanguage.tr(R.string.ui_phone_showing_a_map_and_track));
        identity.addView(phoneImage, new LinearLayout.LayoutParams(dp(144), dp(220)));
        body.addView(identity, wrap());

        LinearLayout version = new LinearLayout(this);
        version.setGravity(Gravity.CENTER_VERTICAL);
        version.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_app_version), 14, UiKit.MUTED, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView versionValue = UiKit.text(this, "0.5.12", 14, UiKit.INK, true);
        versionValue.setTag("app-version");
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.leftMargin = dp(12);
        version.addView(versionValue, versionParams);
        LinearLayout.LayoutParams versionSectionParams = wrap();
        versionSectionParams.topMargin = dp(8);
        body.addView(version, versionSectionParams);
        // Created with an empty label; updateLanguageButton() fills it right after and again in
        // onResume.
        language = accountButton("", android.R.drawable.ic_menu_preferences);
        language.setTag("phone-language");
        language.setOnClickListener(ignored -> chooseLanguage());
        body.addView(language, accountButtonParams());
        updateLanguageButton();
        // A container that renderAccount() empties and rebuilds, so it can switch between the
        // unlinked, linked and busy states without recreating the screen.
        accountSection = column();
        accountSection.setTag("phone-account-section");
        LinearLayout.LayoutParams accountParams = wrap();
        accountParams.topMargin = dp(28);
        body.addView(accountSection, accountParams);
        renderAccount();
        TextView statusTitle = UiKit.text(this, AppLanguage.tr(R.string.ui_status),
                18, UiKit.INK, true);
        LinearLayout.LayoutParams statusTitleParams = wrap();
        statusTitleParams.topMargin = dp(24);
        statusTitleParams.bottomMargin = dp(12);
        body.addView(statusTitle, statusTitleParams);
        participantStatus = new AutoCompleteTextView(this) {
            // Suggest earlier statuses even when the field is empty.
            @Override
            public boolean enoughToFilter() {
                return true;
            }
        };
        participantStatus.setSingleLine(true);
        participantStatus.setTextSize(16);
        participantStatus.setTextColor(UiKit.INK);
        participantStatus.setHint(AppLanguage.tr(R.string.ui_example_at_my_post));
        participantStatus.setContentDescription(AppLanguage.tr(R.string.ui_participant_status));
        participantStatus.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        participantStatus.setPadding(dp(14), dp(12), dp(14), dp(12));
        participantStatus.setBackground(UiKit.outlinedBackground(Color.WHITE,
                UiKit.RULE, 8, this));
        participantStatus.setDropDownBackgroundDrawable(UiKit.outlinedBackground(
                Color.WHITE, UiKit.RULE, 8, this));
        // The adapter has to be attached before the focus and click listeners below try to show
        // suggestions.
        refreshStatusHistory();
        // Suggestions open on focus and on tap, because tapping a field that already has focus
        // fires no focus change.
        participantStatus.setOnFocusChangeListener((ignored, focused) -> {
            if (focused) showStatusSuggestions();
        });
        participantStatus.setOnClickListener(ignored -> showStatusSuggestions());
        body.addView(participantStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        help(body, AppLanguage.tr(R.string.ui_shown_next_to_your_name_and_distance_on_the));

        TextView greetingTitle = UiKit.text(this, AppLanguage.tr(R.string.ui_welcome_message),
                18, UiKit.INK, true);
        LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(28);
        titleParams.bottomMargin = dp(12);
        body.addView(greetingTitle, titleParams);
        greeting = new EditText(this);
        greeting.setId(R.id.phone_greeting);
        greeting.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        greeting.setTextSize(16);
        greeting.setTextColor(UiKit.INK);
        greeting.setGravity(Gravity.TOP | Gravity.START);
        greeting.setMinLines(2);
        greeting.setMaxLines(4);
        greeting.setHint(AppLanguage.tr(R.string.ui_example_hi_im_by_the_northern_clearing));
        greeting.setContentDescription(AppLanguage.tr(R.string.ui_welcome_message));
        greeting.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        greeting.setPadding(dp(14), dp(12), dp(14), dp(12));
        greeting.setBackground(UiKit.outlinedBackground(Color.WHITE, UiKit.RULE, 8, this));
        body.addView(greeting, wrap());
        help(body, AppLanguage.tr(R.string.ui_your_sensor_sends_this_to_each_new_device_in));

        LinearLayout newDevices = new LinearLayout(this);
        newDevices.setGravity(Gravity.CENTER_VERTICAL);
        newDevices.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_new_devices),
                        18, UiKit.INK, true),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        notifyNew = new Switch(this);
        notifyNew.setContentDescription(
                AppLanguage.tr(R.string.ui_notify_when_devices_appear_or_lose_radio_contact));
        notifyNew.setMinimumHeight(dp(48));
        newDevices.addView(notifyNew, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams newParams = wrap();
        newParams.topMargin = dp(28);
        body.addView(newDevices, newParams);
        help(body, AppLanguage.tr(R.string.ui_notify_when_a_device_first_makes_contact_returns_to));

        // Both map-message switches are written by saveMapMessageSettings() and left out of
        // otherSettingsChanged(), so toggling only these skips profile validation.
        mapChat = mapMessageSwitch(body, AppLanguage.tr(R.string.ui_show_messages_on_the_map),
                "phone-map-chat");
        help(body, AppLanguage.tr(R.string.ui_the_map_shows_up_to_five_group_or_private));
        messageWaypoints = mapMessageSwitch(body,
                AppLanguage.tr(R.string.ui_create_waypoints_from_messages),
                "phone-message-waypoints");
        help(body,
                AppLanguage.tr(R.string.ui_incoming_and_outgoing_messages_create_waypoints_on_the_active));

        LinearLayout proximityRow = new LinearLayout(this);
        proximityRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams proximityRowParams = wrap();
        proximityRowParams.topMargin = dp(32);
        proximityRow.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_proximity),
                        18, UiKit.INK, true),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The on/off label reflects only the proximity field; update() sets it to on for any
        // proximity above zero.
        state = UiKit.text(this, AppLanguage.tr(R.string.ui_off), 13, UiKit.MUTED, false);
        proximityRow.addView(state, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(proximityRow, proximityRowParams);
        TextView summary = UiKit.text(this,
                AppLanguage.tr(R.string.ui_notify_when_a_tracker_comes_within),
                15, UiKit.MUTED, false);
        LinearLayout.LayoutParams summaryParams = wrap();
        summaryParams.topMargin = dp(10);
        summaryParams.bottomMargin = dp(16);
        body.addView(summary, summaryParams);
        proximity = distanceInput(body, AppLanguage.tr(R.string.ui_proximity));
        help(body, AppLanguage.tr(R.string.ui_distance_to_a_tracker_or_motion_sensor_in_meters));
        sectionHeading(body, AppLanguage.tr(R.string.ui_range));
        farRange = distanceInput(body, AppLanguage.tr(R.string.ui_range));
        help(body, AppLanguage.tr(
                R.string.ui_notify_when_a_tracker_or_sensor_moves_beyond_this));
        sectionHeading(body, AppLanguage.tr(R.string.ui_read_aloud));
        help(body, AppLanguage.tr(
                R.string.ui_selected_notifications_are_read_aloud_even_when_the_screen));
        // Switches are created in enum order and registered in voices. Their checked states are
        // set later in onCreate, not here.
        for (NotificationVoice.Type type : NotificationVoice.Type.values()) {
            Switch sound = new Switch(this);
            sound.setText(type.localizedLabel());
            sound.setTextSize(16);
            sound.setTextColor(UiKit.INK);
            sound.setMinHeight(dp(48));
            sound.setSwitchPadding(dp(12));
            voices.put(type, sound);
            body.addView(sound, wrap());
        }
        scroll.addView(body, wrap());
        // Zero height with weight 1 makes the scroll view take all the space between the top bar
        // and the footer, so the save button stays visible.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout footer = column();
        footer.setPadding(dp(16), dp(12), dp(16), dp(12));
        save = new Button(this);
        save.setText(AppLanguage.tr(R.string.ui_save_changes));
        save.setTextColor(Color.WHITE);
        save.setTextSize(15);
        save.setAllCaps(false);
        save.setMinHeight(dp(52));
        save.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_24, 0, 0, 0);
        save.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        save.setPadding(dp(16), dp(8), dp(16), dp(8));
        save.setBackground(UiKit.rippleBackground(UiKit.ACCENT_DEEP, 0x38FFFFFF, 0, dp(8)));
        save.setOnClickListener(ignored -> saveSettings());
        footer.addView(save, wrap());
        root.addView(footer, wrap());

        // One watcher is shared by all four text fields. Only onTextChanged acts, rechecking the
        // form after every keystroke.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                update();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        // Listeners are attached last because update() reads save and state, which exist only from
        // this point.
        proximity.addTextChangedListener(watcher);
        farRange.addTextChangedListener(watcher);
        participantStatus.addTextChangedListener(watcher);
        greeting.addTextChangedListener(watcher);
        for (Switch sound : voices.values()) {
            sound.setOnCheckedChangeListener((ignored, checked) -> update());
        }
        notifyNew.setOnCheckedChangeListener((ignored, checked) -> update());
        mapChat.setOnCheckedChangeListener((ignored, checked) -> update());
        messageWaypoints.setOnCheckedChangeListener((ignored, checked) -> update());
        return root;
    }

    /**
     * Builds a row of minus button, numeric field, unit label and plus button, and returns the
     * field. The field holds the distance as text, which meters() reads back.
     */
    private EditText distanceInput(LinearLayout parent, String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(this);
        // The number input type offers only digits, and the six-character filter caps typed values
        // at 999999, matching MAX_RADIUS.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setTextSize(20);
        input.setTextColor(UiKit.INK);
        input.setGravity(Gravity.CENTER);
        input.setContentDescription(title + AppLanguage.tr(
                R.string.ui_meters_zero_disables_notifications));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setBackground(UiKit.outlinedBackground(Color.WHITE, UiKit.RULE, 8, this));
        row.addView(stepButton(input, title, -50), new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                0, dp(56), 1);
        fieldParams.leftMargin = dp(8);
        fieldParams.rightMargin = dp(8);
        row.addView(input, fieldParams);
        row.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_m), 16,
                UiKit.MUTED, false), new LinearLayout.LayoutParams(
                dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(stepButton(input, title, 50), new LinearLayout.LayoutParams(dp(48), dp(52)));
        parent.addView(row, wrap());
        return input;
    }

    /**
     * Makes a button that changes the field by delta and clamps the result to 0..MAX_RADIUS. The
     * resulting setText fires the shared watcher, which updates the save button.
     */
    private ImageButton stepButton(EditText field, String title, int delta) {
        ImageButton button = UiKit.iconButton(this,
                delta < 0 ? R.drawable.ic_remove_24 : R.drawable.ic_add_24,
                UiKit.INK, UiKit.RIPPLE, false);
        button.setContentDescription(title + (delta < 0
                ? AppLanguage.tr(R.string.ui_decrease)
                : AppLanguage.tr(R.string.ui_increase))
                + AppLanguage.tr(R.string.ui_by_50_meters));
        button.setOnClickListener(ignored -> {
            // Empty or unparsable text gives -1, which is treated as 0 here, so from empty the
            // plus button gives 50 and the minus button gives 0. For example, 30 minus 50 is -20,
            // clamped to 0; 999980 plus 50 is 1000030, clamped to 999999.
            int current = Math.max(0, meters(field));
            field.setText(Integer.toString(Math.max(0, Math.min(MAX_RADIUS,
                    current + delta))));
        });
        return button;
    }

    /**
     * Parses the field as whole meters and returns -1 for empty or non-numeric text. Every caller
     * treats a negative value as invalid, so -1 blocks saving.
     */
    private static int meters(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void sectionHeading(LinearLayout parent, String title) {
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(28);
        params.bottomMargin = dp(8);
        parent.addView(UiKit.text(this, title, 18, UiKit.INK, true), params);
    }

    /**
     * Recomputes the proximity label and the save button after each edit.
     */
    private void update() {
        int radius = meters(proximity);
        int range = meters(farRange);
        state.setText(AppLanguage.tr(radius > 0 ? R.string.ui_on : R.string.ui_off));
        // Saving stays disabled while either distance is empty or out of range, even if other
        // settings changed. For example, radius 100 with an empty range gives range -1 and a
        // disabled button.
        save.setEnabled(radius >= 0 && radius <= MAX_RADIUS && range >= 0
                && range <= MAX_RADIUS && changed());
        // The enabled state alone is not visible on this custom background, so the alpha dims the
        // disabled button.
        save.setAlpha(save.isEnabled() ? 1 : 0.45f);
    }

    /**
     * Saves in a fixed order: check both distances, then either save only the map-message switches
     * or check and save the profile, then the preferences, then broadcast and check notification
     * permission. Each failure puts an error on its field and returns before any later write.
     */
    private void saveSettings() {
        int radius = meters(proximity);
        int range = meters(farRange);
        // Checked again here even though update() already disables the button; saving continues
        // only with both distances within 0..MAX_RADIUS.
        if (radius < 0 || radius > MAX_RADIUS) {
            proximity.setError(AppLanguage.tr(
                    R.string.ui_enter_a_distance_from_0_to_999999_m));
            return;
        }
        if (range < 0 || range > MAX_RADIUS) {
            farRange.setError(AppLanguage.tr(
                    R.string.ui_enter_a_distance_from_0_to_999999_m));
            return;
        }
        // When only the two map-message switches differ, they are saved alone and the greeting
        // check and profile write are skipped.
        if (!otherSettingsChanged()) {
            saveMapMessageSettings();
            update();
            return;
        }
        try {
            // Called only to validate, with the result discarded. An IllegalArgumentException
            // message appears on the greeting field before anything is written.
            TrackerDatabase.normalizeGreeting(greeting.getText().toString());
        } catch (IllegalArgumentException failure) {
            greeting.setError(failure.getMessage());
            return;
        }
        try {
            // Computed before the write, against the old baseline with trimmed text, because the
            // baseline is replaced right after the save.
            boolean profileChanged = !savedStatus.equals(participantStatus.getText().toString().trim())
                    || !savedGreeting.equals(greeting.getText().toString().trim());
            database.savePhoneProfile(participantStatus.getText().toString(),
                    greeting.getText().toString(), notifyNew.isChecked());
            // The monitoring service is told only when the status or greeting text changed;
            // toggling new-device notices alone does not call it.
            if (profileChanged) MonitoringService.phoneProfileChanged();
            // The baseline is read back from the database rather than taken from the form, so
            // changed() compares against what was actually stored.
            savedStatus = database.phoneStatus();
            savedGreeting = database.phoneGreeting();
            savedNotify = database.notifyNewDevices();
            // Shows the stored status; the false argument keeps the suggestion filter from
            // running.
            participantStatus.setText(savedStatus, false);
            refreshStatusHistory();
        } catch (IllegalArgumentException failure) {
            participantStatus.setError(failure.getMessage());
            return;
        } catch (RuntimeException ignored) {
            participantStatus.setError(AppLanguage.tr(R.string.ui_couldnt_save_status));
            return;
        }
        // Distances and voice flags go into one editor, committed together by apply().
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("proximity_meters", radius)
                .putInt("proximity_far_meters", range);
        // savedVoices is rebuilt from the switches while the same values go into the editor, so
        // the baseline matches what is written.
        savedVoices.clear();
        for (NotificationVoice.Type type : voices.keySet()) {
            boolean checked = voices.get(type).isChecked();
            editor.putBoolean(type.key, checked);
            if (checked) savedVoices.add(type);
        }
        editor.apply();
        saveMapMessageSettings();
        savedRadius = radius;
        savedRange = range;
        // Limited to this package, so only this app's receivers learn that the stored data
        // changed.
        sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED").setPackage(getPackageName()));
        // Runs after every baseline is refreshed, so changed() is false and the save button turns
        // off.
        update();
        // Hides the keyboard and drops focus and the suggestion dropdown so the saved form is
        // shown plainly.
        InputMethodManager input = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(proximity.getWindowToken(), 0);
        proximity.clearFocus();
        farRange.clearFocus();
        participantStatus.dismissDropDown();
        participantStatus.clearFocus();
        // Notifications are needed if either distance is above zero, new-device notices are on, or
        // any type is read aloud. For example, radius 0, range 0, notices off and no voices means
        // no permission request.
        boolean notificationsNeeded = radius > 0 || range > 0 || savedNotify || !savedVoices.isEmpty();
        // On Android 13 and later a missing permission is requested with code 1, which
        // onRequestPermissionsResult handles. Otherwise, from Android 7 on, notifications disabled
        // for the app lead to the settings dialog.
        if (notificationsNeeded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else if (notificationsNeeded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !getSystemService(NotificationManager.class)
                .areNotificationsEnabled()) {
            showNotificationSettings();
        }
    }

    /**
     * Writes each map-message switch only when it differs from its baseline, each to its own
     * store. The baseline is updated first, so changed() reflects the write.
     */
    private void saveMapMessageSettings() {
        if (mapChat.isChecked() != savedMapChat) {
            savedMapChat = mapChat.isChecked();
            FieldMapChat.settings(this).edit()
                    .putBoolean("open", savedMapChat).apply();
        }
        if (messageWaypoints.isChecked() != savedMessageWaypoints) {
            savedMessageWaypoints = messageWaypoints.isChecked();
            preferences.edit().putBoolean("chat_message_waypoints",
                    savedMessageWaypoints).apply();
        }
    }

    /**
     * Builds a new adapter over the database's status history and attaches it. Rows wrap long
     * statuses instead of cutting them off.
     */
    private void refreshStatusHistory() {
        statusHistory = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line,
                database.phoneStatusHistory()) {
            @Override
            public View getView(int position, View reused, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, reused, parent);
                row.setSingleLine(false);
                row.setEllipsize(null);
                ViewGroup.LayoutParams params = row.getLayoutParams();
                // A reused or new row may have no layout params; list rows need AbsListView
                // params, which are created here with wrapping height.
                if (params == null) {
                    params = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Params are set only when missing or not yet wrapping, which avoids needless
                // layout requests on recycled rows.
                if (row.getLayoutParams() == null
                        || params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    row.setLayoutParams(params);
                }
                row.setTextSize(16);
                row.setTextColor(UiKit.INK);
                row.setMinHeight(dp(48));
                row.setPadding(dp(14), dp(12), dp(14), dp(12));
                return row;
            }
        };
        participantStatus.setAdapter(statusHistory);
    }

    /**
     * Filtering runs asynchronously. The callback gets the match count and opens the dropdown only
     * when something matched, the field still has focus and the activity is still alive.
     */
    private void showStatusSuggestions() {
        statusHistory.getFilter().filter(participantStatus.getText(), count -> {
            if (count > 0 && participantStatus.hasFocus() && !isFinishing() && !isDestroyed()) {
                participantStatus.showDropDown();
            }
        });
    }

    /**
     * The positive button opens this app's details page in system settings, where notifications
     * can be turned on.
     */
    private void showNotificationSettings() {
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(R.string.ui_notifications_are_off))
                .setMessage(AppLanguage.tr(R.string.ui_allow_vzagone_notifications_in_android_settings))
                .setNegativeButton(AppLanguage.tr(R.string.ui_close), null)
                .setPositiveButton(AppLanguage.tr(R.string.ui_settings),
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        // Request code 1 is the notification request from saveSettings. An empty result array, as
        // when the request is interrupted, is treated like a denial.
        if (request == 1 && (grants.length == 0
                || grants[0] != PackageManager.PERMISSION_GRANTED)) {
            showNotificationSettings();
        }
    }

    /**
     * Finishes at once when nothing differs from the baselines; otherwise it asks first, and the
     * negative button just closes the dialog.
     */
    private void leave() {
        if (changed()) {
            new AlertDialog.Builder(this)
                    .setTitle(AppLanguage.tr(R.string.ui_leave_without_saving))
                    .setNegativeButton(AppLanguage.tr(R.string.ui_continue), null)
                    .setPositiveButton(AppLanguage.tr(R.string.ui_leave),
                            (dialog, which) -> finish())
                    .show();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the language label and, unless a job is running, the account section, so
        // returning from the link screen shows the new account state. A running job rerenders the
        // section itself when it ends.
        updateLanguageButton();
        if (accountSection != null && !accountBusy) renderAccount();
    }

    /**
     * The order must match languageIndex and chooseLanguage: index 0 follows the system, and 1 and
     * 2 pick fixed languages.
     */
    private String[] languages() {
        return new String[]{
                getString(R.string.language_system),
                "English",
                "Русский",
        };
    }

    private int languageIndex() {
        String choice = ((TrackerApplication) getApplication()).choice();
        // Any stored choice other than the two codes, such as system, maps to index 0.
        return "ru".equals(choice) ? 2 : "en".equals(choice) ? 1 : 0;
    }

    private void updateLanguageButton() {
        language.setText(getString(R.string.language_setting,
                getString(R.string.language_title), languages()[languageIndex()]));
    }

    private void chooseLanguage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.language_title)
                .setSingleChoiceItems(languages(), languageIndex(), (dialog, which) -> {
                    // Dismisses first, then stores the choice, mapping index 2 and 1 to their
                    // codes and anything else to system, the reverse of languageIndex.
                    dialog.dismiss();
                    ((TrackerApplication) getApplication()).select(
                            which == 2 ? "ru" : which == 1 ? "en" : "system");
                    updateLanguageButton();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Rebuilds the section from the stored account. An empty userId shows a link button; otherwise
     * it shows the email and an unlink button that reflects accountBusy.
     */
    private void renderAccount() {
        accountSection.removeAllViews();
        accountSection.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_account),
                18, UiKit.INK, true), wrap());
        CloudAccount account = new CloudAccount(this);
        JSONObject current = account.read();
        // optString returns an empty string for a missing key, so an account with no userId counts
        // as unlinked.
        if (current.optString("userId").isEmpty()) {
            Button scan = accountButton(AppLanguage.tr(R.string.ui_scan_qr_code),
                    R.drawable.ic_qr_scan_24);
            scan.setTag("account-scan-qr");
            scan.setOnClickListener(ignored ->
                    startActivity(new Intent(this, AccountLinkActivity.class)));
            accountSection.addView(scan, accountButtonParams());
            help(accountSection, AppLanguage.tr(R.string.ui_link_the_app_to_your_vzagone_ru_account_to));
            return;
        }
        // Falls back to a generic linked label when the stored account has no email.
        TextView email = UiKit.text(this,
                current.optString("email", AppLanguage.tr(R.string.ui_account_linked)),
                16, UiKit.INK, false);
        email.setTag("account-email");
        email.setTextIsSelectable(true);
        LinearLayout.LayoutParams emailParams = wrap();
        emailParams.topMargin = dp(12);
        accountSection.addView(email, emailParams);
        help(accountSection, AppLanguage.tr(
                R.string.ui_saved_geodata_and_conversations_sync_with_your_account_when));
        Button unlink = accountButton(AppLanguage.tr(accountBusy
                ? R.string.ui_please_wait : R.string.ui_unlink), R.drawable.ic_link_off_24);
        unlink.setTag("account-unlink");
        unlink.setEnabled(!accountBusy);
        // The confirmation passes on the JSON read during this render, so the job uses that userId
        // and token even if the stored account changes in the meantime.
        unlink.setOnClickListener(ignored -> new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(R.string.ui_unlink_account))
                .setMessage(AppLanguage.tr(R.string.ui_syncing_with_this_account_will_stop_geodata_and_conversations))
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                .setPositiveButton(AppLanguage.tr(R.string.ui_unlink),
                        (dialog, which) -> unlinkAccount(current))
                .show());
        accountSection.addView(unlink, accountButtonParams());
    }

    /**
     * Shared style for the language and account buttons. The relative drawable puts the icon on
     * the start side in both layout directions.
     */
    private Button accountButton(String label, int icon) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(UiKit.ACCENT_DEEP);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(56));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(12));
        button.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(
                UiKit.ACCENT_DEEP));
        button.setStateListAnimator(null);
        button.setBackground(UiKit.rippleBackground(
                UiKit.PAPER, UiKit.RIPPLE, 0, dp(8)));
        return button;
    }

    private LinearLayout.LayoutParams accountButtonParams() {
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(12);
        return params;
    }

    /**
     * Runs on the worker thread. It reads this session's id from /me, revokes that session, then
     * clears local data only if the stored token is still the one used, so an account linked in
     * the meantime is kept. A missing userId, token or sessionId throws a JSON exception, which
     * accountWork reports as a toast.
     */
    private void unlinkAccount(JSONObject current) {
        accountWork(() -> {
            String userId = current.getString("userId");
            String token = current.getString("token");
            JSONObject user = accountClient.requestForAccount(userId, token, "/me", null);
            accountClient.requestForAccount(userId, token, "/devices/revoke",
                    new JSONObject().put("id", user.getString("sessionId")));
            CloudAccount account = new CloudAccount(this);
            if (token.equals(account.read().optString("token"))) account.clear();
        });
    }

    /**
     * Starts at most one job; a call while busy is dropped. The flag is set and the section
     * rerendered on the UI thread before the job is queued, so the unlink button shows its wait
     * label and is disabled.
     */
    private void accountWork(AccountJob job) {
        if (accountBusy) return;
        accountBusy = true;
        renderAccount();
        accountWorker.execute(() -> {
            String error;
            try {
                job.run();
                error = null;
            } catch (Exception failure) {
                // An exception without a message falls back to toString, so the toast still shows
                // the exception type.
                error = failure.getMessage() != null ? failure.getMessage() : failure.toString();
            }
            String finalError = error;
            runOnUiThread(() -> {
                // Skipped once the activity is destroyed, so no views of a finished screen are
                // rebuilt and no toast is shown from it.
                if (isDestroyed()) return;
                accountBusy = false;
                renderAccount();
                if (finalError != null) {
                    Toast.makeText(this, finalError, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which accountWork turns into a
     * message.
     */
    private interface AccountJob {
        void run() throws Exception;
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same unsaved-changes check as the top bar arrow.
        leave();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean(DRAFT_MAP_CHAT, mapChat.isChecked());
        state.putBoolean("chat_message_waypoints",
                messageWaypoints.isChecked());
        state.putString("radius", proximity.getText().toString());
        state.putString("farRange", farRange.getText().toString());
        for (NotificationVoice.Type type : voices.keySet()) {
            state.putBoolean(type.key, voices.get(type).isChecked());
        }
        state.putString("participant_status", participantStatus.getText().toString());
        state.putString("greeting", greeting.getText().toString());
        state.putBoolean("notify_new", notifyNew.isChecked());
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Cancels client requests and interrupts the worker before closing the database. The null
        // checks cover an onCreate that failed before these fields were set.
        if (accountClient != null) accountClient.cancel();
        accountWorker.shutdownNow();
        if (database != null) database.close();
        super.onDestroy();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Unsaved changes exist if either map-message switch or any other setting differs from its
     * baseline; update() and leave() both rely on this.
     */
    private boolean changed() {
        return mapChat.isChecked() != savedMapChat
                || messageWaypoints.isChecked() != savedMessageWaypoints
                || otherSettingsChanged();
    }

    /**
     * Text is compared after trimming, so trailing spaces alone do not count as a change.
     * Distances are compared as parsed numbers: "0100" matches a saved 100, while empty text (-1)
     * differs from any saved value.
     */
    private boolean otherSettingsChanged() {
        for (NotificationVoice.Type type : voices.keySet()) {
            if (savedVoices.contains(type) != voices.get(type).isChecked()) return true;
        }
        return meters(proximity) != savedRadius || meters(farRange) != savedRange
                || !participantStatus.getText().toString().trim().equals(savedStatus)
                || !greeting.getText().toString().trim().equals(savedGreeting)
                || notifyNew.isChecked() != savedNotify;
    }

    /**
     * Builds a bold, labelled switch with a tag and adds it with a top margin; it is used for both
     * map-message settings.
     */
    private Switch mapMessageSwitch(LinearLayout parent, String text, String tag) {
        Switch result = new Switch(this);
        result.setText(text);
        result.setTag(tag);
        result.setTextSize(18);
        result.setTypeface(result.getTypeface(), Typeface.BOLD);
        result.setTextColor(UiKit.INK);
        result.setMinimumHeight(dp(48));
        result.setSwitchPadding(dp(12));
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(28);
        parent.addView(result, params);
        return result;
    }

    /**
     * Adds muted explanatory text below a field, with extra line spacing.
     */
    private void help(LinearLayout parent, String message) {
        TextView text = UiKit.text(this, message, 13, UiKit.MUTED, false);
        text.setLineSpacing(dp(3), 1);
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(8);
        parent.addView(text, params);
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts density-independent pixels to screen pixels through UiKit, for this activity's
     * display.
     */
    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
