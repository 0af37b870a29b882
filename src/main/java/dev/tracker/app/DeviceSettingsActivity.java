/*
 * Android screen, built entirely in code, that reads a radio device's JSON configuration, lets the
 * user edit and write it back, and also sends immediate Wi-Fi and LED-flash commands and installs
 * firmware updates. Network work runs on one single-thread executor, and results return through
 * runOnUiThread callbacks that check isDestroyed before touching views. A save is compared against
 * the device, sent with PUT, and then held in the pending* fields while checkConnection polls and
 * acceptSavedConfig waits for the device to report the new revision and, when a restart is
 * required, a confirmed reboot. connectionGeneration is bumped by each user action and by onStop
 * so that stale poll results are dropped. setBusy is the usual place that recomputes enabled
 * state, labels and the status dot. The draft and any pending save survive activity recreation
 * through onSaveInstanceState and restoreSettingsState.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSettingsActivity extends LocalizedActivity {
	/**
	 * Request code for the Wi-Fi permission prompt; onRequestPermissionsResult ignores results
	 * that carry any other code.
	 */
	private static final int WIFI_PERMISSION_REQUEST = 9202;
	/**
	 * Verification window measured from pendingStartedAt. Resuming, regaining the receiver
	 * network, a permission answer, a refresh and a return from the Wi-Fi panel each restart the
	 * clock, so only uninterrupted waiting counts toward the 90 seconds.
	 */
	private static final long SAVE_RECONNECT_TIMEOUT_MS = 90_000;
	/**
	 * One worker thread, so requests run strictly in submission order and never overlap on the
	 * device; a poll queued behind a save runs only after the save's requests finish. onDestroy
	 * shuts it down with shutdownNow.
	 */
	private final java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
	private ReceiverClient client;
	private ReceiverWifiConnection receiverWifi;
	private EditText deviceId, coordinateInterval, heartbeatInterval, repeats;
	private EditText txCode, rxCodes, wifiIdleTimeout;
	private CheckBox transmitter, receiver, repeater;
	private Switch continuousBlink, hideCoordinates, motionMode, ledIndication, radioLbt;
	private View continuousBlinkRow, hideCoordinatesRow, motionModeRow, ledIndicationRow, radioLbtRow;
	private TextView coordinateHelp, motionState, continuousBlinkHelp;
	private Spinner radioFrequency, radioPower;
	private Button save;
	private Button firmwareCheck, firmwareInstall;
	private TextView firmwareVersion, firmwareStatus;
	private ProgressBar firmwareProgress;
	private ImageButton retry;
	private TextView productType, productId, status, initErrors;
	private TextView transportHint;
	private TextView batteryValue, batteryHint, gpsValue, radioValue, wifiHint;
	private TextView wifiValue;
	private ProgressBar progress;
	private View statusIndicator, wifiMetric;
	/**
	 * busy locks the form; loaded means the form holds a device config; writingConfig covers
	 * commit until the PUT outcome is known; updatingBlink marks programmatic switch changes so
	 * the listener does not send a command; changingBlink and changingWifi cover their in-flight
	 * commands.
	 */
	private boolean busy, loaded, writingConfig, changingBlink, updatingBlink, changingWifi, resumed, promoDemoMode;
	/**
	 * Incremented before every user-started operation and in onStop. checkConnection captures the
	 * value when it starts and drops its result if the value has changed, so an old poll cannot
	 * overwrite state set by a newer action.
	 */
	private int connectionGeneration;
	/**
	 * Echoed back as device_type in validatedConfig; it is set from the loaded config or from demo
	 * mode.
	 */
	private String hardwareType = "unknown";
	/**
	 * Last config received from the device. It supplies field limits, the base for
	 * ConfigCompatibility.prepare, the baseline for sameConfiguration and the live telemetry
	 * values.
	 */
	private JSONObject loadedConfig;
	private final Handler connectionHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as one Runnable instance so removeCallbacks can cancel it; scheduleConnectionCheck
	 * re-posts it after each run.
	 */
	private final Runnable connectionPoll = this::checkConnection;
	/**
	 * True while a poll is on the executor; a second checkConnection in that time only
	 * reschedules, so polls never stack.
	 */
	private boolean checkingConnection;
	/**
	 * draftFingerprint taken right after the form was filled from the device; any difference from
	 * the current draft means unsaved edits.
	 */
	private String loadedFingerprint = "";
	/**
	 * pendingRequest non-null means a write was sent and is not yet verified. pendingBefore is the
	 * config read before the write, pendingResponse the PUT reply or null if none arrived, and
	 * pendingHeartbeat the heartbeat read just before writing, used later to judge whether the
	 * device rebooted.
	 */
	private JSONObject pendingRequest, pendingBefore, pendingResponse, pendingHeartbeat;
	/**
	 * pendingDisconnected records that the device was unreachable at some point after the write,
	 * which counts as restart evidence. pendingTimedOut stops the spinner. wifiPermissionAttempted
	 * limits the permission prompt to once per wait.
	 */
	private boolean pendingDisconnected, pendingTimedOut, wifiPermissionAttempted;
	/**
	 * True while the system permission dialog is open; during that time the timeout does not fire
	 * and requestPendingWifi does not ask again.
	 */
	private boolean wifiPermissionInFlight;
	/**
	 * When non-empty, this text from the Wi-Fi reconnect flow replaces the default waiting message
	 * in reconnectMessage.
	 */
	private String wifiReconnectStatus = "";
	/**
	 * pendingStartedAt uses elapsedRealtime, which keeps counting through deep sleep and ignores
	 * wall-clock changes; zero means unset. configRevision is sent back unchanged in each write.
	 */
	private long pendingStartedAt, configRevision;
	/**
	 * True only after a poll or load returned a usable config; the form is enabled only while
	 * this, loaded and not busy all hold.
	 */
	private boolean connected;

	@Override protected void onCreate(android.os.Bundle state) {
		super.onCreate(state);
		client = new ReceiverClient(this);
		// receiverWifiChanged runs on each state change of the dedicated receiver Wi-Fi request;
		// onStop detaches it and onResume attaches it again.
		receiverWifi = new ReceiverWifiConnection(this, this::receiverWifiChanged);
		UiKit.configureSystemBars(this);
		// Demo mode is only honoured in debuggable builds.
		promoDemoMode = getIntent().getBooleanExtra("promo_demo", false)
			&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// Views must exist before the demo values or the restored draft are written into them.
		setContentView(buildContent());
		if (promoDemoMode) applyPromoConfig();
		else {
			// Tells the monitoring service that configuration has begun; onDestroy sends the
			// matching end action. serviceAction does nothing if the user stopped the service.
			serviceAction("dev.tracker.app.BEGIN_CONFIGURING");
			// A restored draft suppresses the fresh load; onResume then polls to re-establish the
			// connection without overwriting the user's edits.
			if (!restoreSettingsState(state)) loadConfig();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		resumed = true;
		receiverWifi.setObserver(this::receiverWifiChanged);
		// Starts the once-per-second firmware status refresh, which stops itself when resumed is
		// false.
		connectionHandler.post(firmwarePoll);
		// Time spent away from the screen does not count toward the verification timeout, unless
		// it had already expired.
		if (pendingRequest != null && !pendingTimedOut) pendingStartedAt = SystemClock.elapsedRealtime();
		// onStop cancels the Wi-Fi request unless it is retained, so a pending save asks for the
		// receiver network again here.
		requestPendingWifi();
		// First load happens here only when nothing is loaded or running; a pending save is
		// handled by polling rather than by a plain load.
		if (!loaded && !busy && !promoDemoMode && pendingRequest == null) loadConfig();
		if (!promoDemoMode) {
			// The form stays disabled until the poll confirms the device is still reachable after
			// the pause.
			connected = false;
			setFormEnabled(false);
			connectionHandler.post(connectionPoll);
		}
	}

	@Override protected void onStop() {
		resumed = false;
		// Invalidates any poll already running so its result is ignored after returning.
		connectionGeneration++;
		connectionHandler.removeCallbacks(connectionPoll);
		connectionHandler.removeCallbacks(firmwarePoll);
		receiverWifi.setObserver(null);
		// requestPendingWifi marks the request as retained for monitoring; only a non-retained
		// request is cancelled here.
		if (!receiverWifi.retainedForMonitoring()) receiverWifi.cancel();
		if (!promoDemoMode) {
			connected = false;
			setFormEnabled(false);
		}
		super.onStop();
	}

	@Override protected void onSaveInstanceState(android.os.Bundle state) {
		super.onSaveInstanceState(state);
		// Nothing is saved before a config arrives; restoreSettingsState then returns false and
		// onCreate loads fresh.
		if (loadedConfig == null || promoDemoMode) return;
		state.putString("settings.config", loadedConfig.toString());
		state.putString("settings.fingerprint", loadedFingerprint);
		// The array order here must match the one in restoreSettingsState, because values are
		// stored under index-based keys.
		EditText[] inputs = {deviceId, coordinateInterval, heartbeatInterval, repeats,
			txCode, rxCodes, wifiIdleTimeout};
		for (int input = 0; input < inputs.length; input++) {
			state.putString("settings.input." + input, inputs[input].getText().toString());
		}
		// Seven booleans in a fixed order; restore applies them only when exactly seven are
		// present.
		state.putBooleanArray("settings.toggles", new boolean[] {
			transmitter.isChecked(), receiver.isChecked(), repeater.isChecked(), radioLbt.isChecked(),
			hideCoordinates.isChecked(), motionMode.isChecked(), ledIndication.isChecked()
		});
		// Stored as Hz rather than spinner position, so restore maps it back with
		// RadioFrequency.index; older drafts stored the position under settings.frequency.
		state.putInt("settings.frequency_hz", RadioFrequency.hz(
			radioFrequency.getSelectedItemPosition()));
		state.putInt("settings.power", radioPower.getSelectedItemPosition());
		JSONObject req = pendingRequest;
		// While a write is in flight the PUT may already have reached the device, so the request
		// is rebuilt from the form and saved as pending for verification after recreation. A
		// validation failure leaves nothing pending.
		if (req == null && writingConfig) try {
			req = validatedConfig();
		} catch (IllegalArgumentException ignored) {
		}
		if (req == null) return;
		state.putString("settings.pending", req.toString());
		// Before awaitSavedConfig runs pendingBefore is still null; the loaded config is then the
		// pre-write state.
		JSONObject base = pendingBefore == null ? loadedConfig : pendingBefore;
		state.putString("settings.before", base.toString());
		if (pendingResponse != null) state.putString("settings.response", pendingResponse.toString());
		if (pendingHeartbeat != null) state.putString("settings.heartbeat", pendingHeartbeat.toString());
		// Zero means the clock never started, so the wait restarts from now.
		state.putLong("settings.started", pendingStartedAt == 0
			? SystemClock.elapsedRealtime() : pendingStartedAt);
		state.putBoolean("settings.disconnected", pendingDisconnected);
		state.putBoolean("settings.timeout", pendingTimedOut);
		state.putBoolean("settings.wifi_permission_attempted", wifiPermissionAttempted);
	}

	private boolean restoreSettingsState(android.os.Bundle state) {
		if (state == null || !state.containsKey("settings.config")) return false;
		try {
			// applyConfig fills every field from the device config first; the saved draft values
			// then overwrite them, and the saved fingerprint replaces the fresh one so restored
			// edits still count as unsaved.
			applyConfig(new JSONObject(state.getString("settings.config")));
			EditText[] inputs = {deviceId, coordinateInterval, heartbeatInterval, repeats,
				txCode, rxCodes, wifiIdleTimeout};
			for (int input = 0; input < inputs.length; input++) {
				inputs[input].setText(state.getString("settings.input." + input));
			}
			boolean[] toggles = state.getBooleanArray("settings.toggles");
			// A missing or differently sized array is ignored and the toggles keep the values from
			// applyConfig.
			if (toggles != null && toggles.length == 7) {
				transmitter.setChecked(toggles[0]);
				receiver.setChecked(toggles[1]);
				repeater.setChecked(toggles[2]);
				radioLbt.setChecked(toggles[3]);
				hideCoordinates.setChecked(toggles[4]);
				motionMode.setChecked(toggles[5]);
				ledIndication.setChecked(toggles[6]);
			}
			// Falls back to the legacy position-based key, defaulting to position 19, when no Hz
			// value was stored.
			long frequency = state.containsKey("settings.frequency_hz")
				? state.getInt("settings.frequency_hz")
				: RadioFrequency.legacyDraftHz(state.getInt("settings.frequency", 19));
			// An unknown frequency, for example from a changed channel table, falls back to
			// 869125000 Hz.
			if (!RadioFrequency.valid(frequency)) {
				frequency = 869125000L;
			}
			radioFrequency.setSelection(RadioFrequency.index(frequency));
			// Clamps the stored position into 0..COUNT-1; without a stored value the position for
			// 22 dBm is used.
			radioPower.setSelection(Math.max(0, Math.min(RadioPower.COUNT - 1,
				state.getInt("settings.power", RadioPower.index(22L)))));
			loadedFingerprint = state.getString("settings.fingerprint", loadedFingerprint);
			// Resumes waiting for a saved config; the spinner runs unless the wait had already
			// timed out.
			if (state.containsKey("settings.pending")) {
				pendingRequest = new JSONObject(state.getString("settings.pending"));
				pendingBefore = new JSONObject(state.getString("settings.before"));
				pendingResponse = state.containsKey("settings.response")
					? new JSONObject(state.getString("settings.response")) : null;
				pendingHeartbeat = state.containsKey("settings.heartbeat")
					? new JSONObject(state.getString("settings.heartbeat")) : null;
				pendingStartedAt = state.getLong("settings.started",
					SystemClock.elapsedRealtime());
				pendingDisconnected = state.getBoolean("settings.disconnected");
				pendingTimedOut = state.getBoolean("settings.timeout");
				wifiPermissionAttempted = state.getBoolean("settings.wifi_permission_attempted");
				connected = false;
				setBusy(!pendingTimedOut, reconnectMessage());
			}
			return true;
		} catch (Exception recoverable) {
			// Any parse failure returns false so onCreate loads the config from the device,
			// replacing whatever applyConfig had partly filled in.
			return false;
		}
	}

	@Override protected void onDestroy() {
		// Interrupts only a running install; leaving the screen during an install is confirmed in
		// leaveSettings.
		if (firmwareWork != null && installingFirmware) {
			firmwareWork.cancel(true);
		}
		connectionHandler.removeCallbacks(connectionPoll);
		connectionHandler.removeCallbacks(firmwarePoll);
		receiverWifi.setObserver(null);
		// A request retained for monitoring stays open; otherwise the Wi-Fi connection is closed
		// with the screen.
		if (!receiverWifi.retainedForMonitoring()) receiverWifi.close();
		if (!promoDemoMode) serviceAction("dev.tracker.app.END_CONFIGURING");
		// shutdownNow interrupts the running task and drops queued ones; callbacks already posted
		// check isDestroyed.
		executor.shutdownNow(); super.onDestroy();
	}

	/**
	 * Fills the form with fixed sample values without contacting any device. The fingerprint is
	 * taken after filling so the sample counts as unchanged, and save stays disabled.
	 */
	private void applyPromoConfig() {
		deviceId.setText("VZ-BASE");
		hardwareType = "base";
		transmitter.setChecked(true);
		receiver.setChecked(true);
		repeater.setChecked(true);
		coordinateInterval.setText("10");
		heartbeatInterval.setText("60");
		wifiIdleTimeout.setText("5");
		repeats.setText("3");
		radioLbt.setChecked(false); motionMode.setChecked(false); ledIndication.setChecked(true);
		txCode.setText("FOREST1"); rxCodes.setText("FOREST1, SEARCH1");
		loaded = true;
		connected = true;
		loadedFingerprint = draftFingerprint();
		updateProduct("base", "VZ-BASE", null);
		setBusy(false, AppLanguage.tr(R.string.ui_vz_base_demo));
		save.setEnabled(false);
	}

	private View buildContent() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
		root.setFocusableInTouchMode(true);
		// The focusable root takes initial focus, so no text field grabs focus when the screen
		// opens.
		root.requestFocus();
		LinearLayout top = UiKit.topBar(this, AppLanguage.tr(R.string.ui_receiver_settings),
			view -> leaveSettings());
		// Expects UiKit.topBar to place its title TextView at child index 1; a different view
		// there would throw ClassCastException.
		android.widget.TextView deviceTitle = (android.widget.TextView) top.getChildAt(1);
		deviceTitle.setSingleLine(false);
		deviceTitle.setMaxLines(2);
		deviceTitle.setTextSize(16);
		top.setMinimumHeight(dp(64));
		retry = UiKit.iconButton(this, R.drawable.ic_refresh_24, UiKit.INK, UiKit.RIPPLE, false);
		retry.setContentDescription(AppLanguage.tr(R.string.ui_refresh_settings));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			retry.setTooltipText(AppLanguage.tr(R.string.ui_refresh_settings));
		}
		retry.setOnClickListener(view -> confirmReload());
		top.addView(retry, new LinearLayout.LayoutParams(dp(48), dp(56)));
		ImageButton bluetoothButton = UiKit.iconButton(this,
			android.R.drawable.stat_sys_data_bluetooth, UiKit.INK, UiKit.RIPPLE, false);
		bluetoothButton.setContentDescription(AppLanguage.tr(R.string.ui_connect_receiver_via_bluetooth));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bluetoothButton.setTooltipText("Bluetooth");
		}
		bluetoothButton.setOnClickListener(view -> {
			// The Bluetooth picker opens only when nothing is running; its result code 9203 leads
			// to a reload in onActivityResult.
			if (!busy && !installingFirmware && pendingRequest == null) startActivityForResult(
				new Intent(this, ReceiverPickerActivity.class).putExtra("bluetooth_picker", true),
				9203);
		});
		ImageButton wifiButton = UiKit.iconButton(this, R.drawable.ic_wifi_24,
			UiKit.INK, UiKit.RIPPLE, false);
		wifiButton.setContentDescription(AppLanguage.tr(R.string.ui_select_wi_fi_network));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			wifiButton.setTooltipText(AppLanguage.tr(R.string.ui_select_wi_fi_network));
		}
		wifiButton.setOnClickListener(view -> {
			// The Wi-Fi picker stays reachable while waiting for verification, since picking the
			// network can complete a pending save.
			if (!installingFirmware && !writingConfig) openWifiPanel();
		});
		top.addView(bluetoothButton, new LinearLayout.LayoutParams(dp(48), dp(56)));
		top.addView(wifiButton, new LinearLayout.LayoutParams(dp(48), dp(56)));
		root.addView(top, matchWrap());
		LinearLayout statusRow = new LinearLayout(this); statusRow.setGravity(Gravity.CENTER_VERTICAL);
		statusRow.setPadding(dp(20), dp(12), dp(16), dp(12));
		statusRow.setMinimumHeight(dp(52));
		statusRow.setBackgroundColor(UiKit.PAPER);
		statusIndicator = new View(this); setStatusIndicator(UiKit.MUTED);
		LinearLayout.LayoutParams dot = new LinearLayout.LayoutParams(dp(8), dp(8));
		dot.rightMargin = dp(12); statusRow.addView(statusIndicator, dot);
		status = UiKit.text(this, AppLanguage.tr(R.string.ui_connecting), 13, UiKit.MUTED, false);
		statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminateTintList(ColorStateList.valueOf(UiKit.ACCENT));
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(20), dp(20));
		progressParams.leftMargin = dp(12); statusRow.addView(progress, progressParams);
		ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(20), dp(4), dp(20), dp(24));
		body.addView(productHeader(), matchWrap());
		statusRow.setPadding(dp(12), dp(8), dp(12), dp(8));
		statusRow.setMinimumHeight(dp(40)); body.addView(statusRow, matchWrap());
		transportHint = UiKit.text(this, "", 13, UiKit.INK, true);
		transportHint.setTag("active-transport");
		body.addView(transportHint, topMargin(4));
		initErrors = UiKit.text(this, "", 14, UiKit.ERROR, false); initErrors.setVisibility(View.GONE);
		body.addView(initErrors, topMargin(8));
		body.addView(deviceTelemetry(), topMargin(16));
		batteryHint = UiKit.text(this, AppLanguage.tr(R.string.ui_no_voltage_reading), 12, UiKit.MUTED, false);
		batteryHint.setTag("battery-hint");
		body.addView(batteryHint, topMargin(4));
		wifiHint = UiKit.text(this, AppLanguage.tr(R.string.ui_wi_fi_connect_to_see_status), 12, UiKit.MUTED, false);
		body.addView(wifiHint, topMargin(4));
		Button changeDevice = new Button(this);
		changeDevice.setText(AppLanguage.tr(R.string.ui_disconnect_sensor)); changeDevice.setAllCaps(false);
		UiKit.actionStyle(changeDevice, false);
		changeDevice.setOnClickListener(view -> {
			// Switching devices is refused during a firmware install, a write or a pending
			// verification; otherwise every connection is stopped before the picker opens and this
			// screen finishes.
			if (!installingFirmware && !writingConfig && pendingRequest == null) {
				// Bumped first so any poll still running cannot update this finishing screen.
				connectionGeneration++;
				MonitoringService.stopForUser(this);
				ReceiverClient.stop();
				receiverWifi.cancel();
				startActivity(new Intent(this, ReceiverPickerActivity.class));
				finish();
			}
		});
		body.addView(changeDevice, topMargin(12));
		// Holds the device ID and Wi-Fi timer rows; it is attached after the radio fields, so
		// these rows appear below the power spinner although they are created first.
		LinearLayout configuration = new LinearLayout(this);
		configuration.setOrientation(LinearLayout.VERTICAL);
		configuration.addView(sectionTitle(AppLanguage.tr(R.string.ui_network_and_device)), topMargin(24));
		deviceId = textField("VZ-A1B2C3", false);
		// Input filters cap the length at 16 and force capitals while typing; validatedConfig
		// still checks the allowed characters.
		deviceId.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(16), new InputFilter.AllCaps()
		});
		addField(configuration, AppLanguage.tr(R.string.ui_device_id_wi_fi_name), deviceId);
		addHelp(configuration, AppLanguage.tr(R.string.ui_use_up_to_16_latin_letters_digits_hyphens_or));
		wifiIdleTimeout = textField("5", true);
		// The 0 and 1440 given to numericRow are fallbacks; limits reported in loadedConfig
		// override them for the steppers and for validation.
		numericRow(configuration, AppLanguage.tr(R.string.ui_wi_fi_shutdown_timer), AppLanguage.tr(R.string.ui_minutes), wifiIdleTimeout, 0, 1440);
		addHelp(configuration, AppLanguage.tr(R.string.ui_after_startup_or_restart_wi_fi_turns_off_after));
		body.addView(sectionTitle(AppLanguage.tr(R.string.ui_operating_modes)), topMargin(24));
		transmitter = checkBox(AppLanguage.tr(R.string.ui_transmitter));
		receiver = checkBox(AppLanguage.tr(R.string.ui_receiver));
		repeater = checkBox(AppLanguage.tr(R.string.ui_repeater));
		addRole(body, transmitter, R.drawable.ic_send_24,
			AppLanguage.tr(R.string.ui_send_this_devices_coordinates_and_messages));
		addRole(body, receiver, R.drawable.ic_antenna_24,
			AppLanguage.tr(R.string.ui_receive_data_from_other_devices_and_connect_to_a));
		addRole(body, repeater, R.drawable.ic_repeat_24,
			AppLanguage.tr(R.string.ui_forward_packets_from_other_devices_to_extend_radio_coverage));
		motionMode = new Switch(this); motionMode.setTag("motion_mode");
		motionModeRow = switchSetting(AppLanguage.tr(R.string.ui_motion_sensor_mode), motionMode); body.addView(motionModeRow, topMargin(8));
		addHelp(body, AppLanguage.tr(R.string.ui_report_am312_motion_events_instead_of_recording_a_track));
		motionState = UiKit.text(this, AppLanguage.tr(R.string.ui_tracker_mode), 13, UiKit.MUTED, false);
		motionState.setTag("motion-state"); body.addView(motionState, matchWrap());
		// Refreshes the motion status text on every toggle, so a switch that differs from the
		// device shows that it applies after saving.
		motionMode.setOnCheckedChangeListener((button, checked) -> updateMotionState(loadedConfig));
		ledIndication = new Switch(this);
		ledIndication.setTag("led_indication"); ledIndication.setChecked(true);
		ledIndicationRow = switchSetting(AppLanguage.tr(R.string.ui_led_indicators), ledIndication);
		body.addView(ledIndicationRow, topMargin(8));
		addHelp(body, AppLanguage.tr(R.string.ui_gps_and_radio_indicators_operate_for_the_first_minute));
		continuousBlink = new Switch(this); continuousBlink.setTag("led_blink");
		continuousBlinkRow = switchSetting(AppLanguage.tr(R.string.ui_continuous_flashing), continuousBlink);
		body.addView(continuousBlinkRow, topMargin(8));
		continuousBlinkHelp = UiKit.text(this, "", 12, UiKit.MUTED, false);
		body.addView(continuousBlinkHelp, matchWrap());
		// User toggles send the command at once; updatingBlink suppresses this when code sets the
		// switch to the device value.
		continuousBlink.setOnCheckedChangeListener((button, checked) -> {
			if (!updatingBlink) changeLedBlink(checked);
		});
		body.addView(sectionTitle(AppLanguage.tr(R.string.ui_data_transmission)), topMargin(24));
		hideCoordinates = new Switch(this);
		hideCoordinates.setTag("hide_coordinates");
		hideCoordinatesRow = switchSetting(AppLanguage.tr(R.string.ui_hide_coordinates), hideCoordinates);
		body.addView(hideCoordinatesRow, matchWrap());
		addHelp(body, AppLanguage.tr(R.string.ui_do_not_transmit_this_devices_gps_coordinates_over_the));
		coordinateInterval = textField("10", true);
		numericRow(body, AppLanguage.tr(R.string.ui_send_interval), AppLanguage.tr(R.string.ui_seconds), coordinateInterval, 5, 3600);
		coordinateHelp = UiKit.text(this, AppLanguage.tr(R.string.ui_time_between_tracker_coordinate_transmissions_in_seconds), 12, UiKit.MUTED, false);
		coordinateHelp.setPadding(0, dp(2), 0, dp(10)); body.addView(coordinateHelp, matchWrap());
		heartbeatInterval = textField("60", true);
		numericRow(body, AppLanguage.tr(R.string.ui_heartbeat), AppLanguage.tr(R.string.ui_seconds), heartbeatInterval, 15, 3600);
		addHelp(body, AppLanguage.tr(R.string.ui_time_between_radio_heartbeats_in_seconds));
		repeats = textField("3", true);
		numericRow(body, AppLanguage.tr(R.string.ui_repeats), AppLanguage.tr(R.string.ui_packet_transmissions), repeats, 1, 5);
		addHelp(body, AppLanguage.tr(R.string.ui_number_of_copies_of_each_radio_packet_more_repeats));
		radioLbtRow = lbtSetting(); body.addView(radioLbtRow, matchWrap());
		addHelp(body, AppLanguage.tr(R.string.ui_listen_for_a_free_channel_before_transmitting_off_by));
		radioFrequency = new Spinner(this);
		// Spinner position equals channel index; RadioFrequency.hz and RadioFrequency.index
		// convert between position and Hz everywhere else.
		String[] frequencyLabels = new String[RadioFrequency.CHANNELS];
		for (int channel = 0; channel < frequencyLabels.length; channel++) {
			frequencyLabels[channel] = RadioFrequency.label(RadioFrequency.hz(channel));
		}
		ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(this,
			android.R.layout.simple_spinner_item, frequencyLabels);
		frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		radioFrequency.setAdapter(frequencyAdapter);
		// Starting selection before any config arrives.
		radioFrequency.setSelection(RadioFrequency.index(869125000L));
		radioFrequency.setMinimumHeight(dp(52));
		radioFrequency.setTag("radio_frequency_hz");
		radioFrequency.setContentDescription(AppLanguage.tr(R.string.ui_radio_frequency));
		addField(body, AppLanguage.tr(R.string.ui_radio_frequency), radioFrequency);
		addHelp(body, AppLanguage.tr(R.string.ui_e220_channels_in_russian_license_exempt_bands_use_the));
		radioPower = new Spinner(this);
		String[] powerLabels = new String[RadioPower.COUNT];
		for (int level = 0; level < powerLabels.length; level++) {
			powerLabels[level] = RadioPower.label(level);
		}
		ArrayAdapter<String> powerAdapter = new ArrayAdapter<>(this,
			android.R.layout.simple_spinner_item, powerLabels);
		powerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		radioPower.setAdapter(powerAdapter);
		// Starting selection before any config arrives.
		radioPower.setSelection(RadioPower.index(22L));
		radioPower.setMinimumHeight(dp(52)); radioPower.setTag("radio_power_dbm");
		radioPower.setContentDescription(AppLanguage.tr(R.string.ui_transmitter_power));
		addField(body, AppLanguage.tr(R.string.ui_transmitter_power), radioPower);
		addHelp(body, AppLanguage.tr(R.string.ui_all_e220_900t22d_levels_are_available_10_13_17));
		body.addView(configuration, matchWrap());
		body.addView(sectionTitle(AppLanguage.tr(R.string.ui_radio_groups)), topMargin(24));
		txCode = textField(AppLanguage.tr(R.string.ui_no_code), false);
		txCode.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(10), new InputFilter.AllCaps()
		});
		addField(body, AppLanguage.tr(R.string.ui_transmit_code), txCode);
		addHelp(body, AppLanguage.tr(R.string.ui_label_your_radio_packets_with_up_to_10_latin));
		rxCodes = textField(AppLanguage.tr(R.string.ui_all_groups), false);
		// 190 characters fit sixteen 10-character codes joined with ", " as applyConfig writes
		// them: 16 × 10 + 15 × 2 = 190.
		rxCodes.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(190), new InputFilter.AllCaps()
		});
		addField(body, AppLanguage.tr(R.string.ui_receive_codes), rxCodes);
		addHelp(body, AppLanguage.tr(R.string.ui_up_to_16_comma_separated_codes_leave_blank_to));
		addHelp(body, AppLanguage.tr(R.string.ui_the_device_restarts_after_saving_settings_will_be_verified));
		body.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_wi_fi_password_12345678), 12, UiKit.MUTED, false), topMargin(24));
		body.addView(sectionTitle(AppLanguage.tr(R.string.ui_device_firmware)), topMargin(24));
		firmwareVersion = UiKit.text(this, AppLanguage.tr(R.string.ui_connect_the_device_to_check_its_version), 14, UiKit.INK, true);
		firmwareVersion.setTag("firmware-version");
		body.addView(firmwareVersion, topMargin(8));
		firmwareStatus = UiKit.text(this, AppLanguage.tr(R.string.ui_checks_when_internet_is_available), 13, UiKit.MUTED, false);
		firmwareStatus.setTag("firmware-status");
		body.addView(firmwareStatus, topMargin(8));
		firmwareProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		firmwareProgress.setMax(100);
		firmwareProgress.setProgressTintList(ColorStateList.valueOf(UiKit.ACCENT_DEEP));
		firmwareProgress.setVisibility(View.GONE);
		body.addView(firmwareProgress, topMargin(8));
		firmwareCheck = new Button(this);
		firmwareCheck.setText(AppLanguage.tr(R.string.ui_check_for_updates));
		firmwareCheck.setAllCaps(false);
		firmwareCheck.setMinHeight(dp(48));
		firmwareCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh_24, 0, 0, 0);
		firmwareCheck.setCompoundDrawableTintList(ColorStateList.valueOf(UiKit.INK));
		// Clears the last install result so the status line shows the checker's own status again,
		// then starts the checker and asks it for an immediate check.
		firmwareCheck.setOnClickListener(view -> {
			firmwareResult = "";
			FirmwareUpdates.get(this).start();
			FirmwareUpdates.get(this).check(true);
			refreshFirmware();
		});
		body.addView(firmwareCheck, topMargin(8));
		firmwareInstall = new Button(this);
		firmwareInstall.setText(AppLanguage.tr(R.string.ui_update_firmware));
		firmwareInstall.setAllCaps(false);
		firmwareInstall.setMinHeight(dp(48));
		firmwareInstall.setTag("firmware-install");
		firmwareInstall.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_download_24, 0, 0, 0);
		firmwareInstall.setCompoundDrawableTintList(ColorStateList.valueOf(UiKit.INK));
		firmwareInstall.setOnClickListener(view -> confirmFirmwareUpdate());
		body.addView(firmwareInstall, topMargin(4));
		addHelp(body, AppLanguage.tr(R.string.ui_the_phone_downloads_the_package_when_online_installation_over));
		scroll.addView(body, matchWrap()); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		addRule(root);
		LinearLayout bottom = new LinearLayout(this); bottom.setPadding(dp(16), dp(12), dp(16), dp(12));
		bottom.setBackgroundColor(Color.WHITE);
		save = new Button(this); save.setText(AppLanguage.tr(R.string.ui_save_changes)); save.setTextSize(15);
		save.setTextColor(Color.WHITE); save.setAllCaps(false); save.setMinHeight(dp(48));
		save.setPadding(dp(16), dp(8), dp(16), dp(8));
		save.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_24, 0, 0, 0);
		save.setCompoundDrawablePadding(dp(8));
		save.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
		save.setBackground(UiKit.rippleBackground(UiKit.ACCENT_DEEP,
			Color.argb(58, 255, 255, 255), 0, dp(8)));
		// saveConfig may show a frequency-change confirmation before committing.
		UiKit.actionStyle(save, true); save.setOnClickListener(view -> saveConfig());
		bottom.addView(save, matchWrap()); root.addView(bottom, matchWrap());
		// Everything starts disabled until a config has loaded and the connection is confirmed.
		setFormEnabled(false); return root;
	}

	private View productHeader() {
		LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(0, dp(12), 0, dp(12));
		LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
		labels.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_vzagone), 22, UiKit.INK, true), matchWrap());
		productType = UiKit.text(this, AppLanguage.tr(R.string.ui_device), 14, UiKit.INK_SOFT, false);
		labels.addView(productType, topMargin(6));
		productId = UiKit.text(this, "", 12, UiKit.MUTED, false);
		productId.setSingleLine(true);
		productId.setEllipsize(android.text.TextUtils.TruncateAt.END);
		labels.addView(productId, topMargin(12));
		header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
		ImageView v2 = new ImageView(this);
		v2.setImageResource(R.drawable.device_v2);
		v2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		v2.setContentDescription(AppLanguage.tr(R.string.ui_vzagone_v2_enclosure_with_868_mhz_antenna));
		header.addView(v2, new LinearLayout.LayoutParams(dp(144), dp(220)));
		return header;
	}

	private View deviceTelemetry() {
		LinearLayout row = new LinearLayout(this);
		batteryValue = telemetryValue(row, AppLanguage.tr(R.string.ui_power), "—");
		gpsValue = telemetryValue(row, AppLanguage.tr(R.string.ui_satellites), "—");
		radioValue = telemetryValue(row, AppLanguage.tr(R.string.ui_radio_mhz), "—");
		wifiValue = telemetryValue(row, "Wi-Fi", AppLanguage.tr(R.string.ui_no_data)); wifiValue.setTextSize(13);
		// The parent is the cell built in telemetryValue, so the whole cell becomes the tap target
		// for toggling Wi-Fi.
		wifiMetric = (View) wifiValue.getParent();
		wifiMetric.setTag("wifi-control");
		wifiMetric.setMinimumHeight(dp(56));
		wifiMetric.setBackground(UiKit.rippleBackground(Color.TRANSPARENT, UiKit.RIPPLE, 0, dp(6)));
		wifiMetric.setFocusable(true);
		wifiMetric.setOnClickListener(view -> toggleWifi()); return row;
	}

	private void updateWifiMetric() {
		if (wifiMetric == null) return;
		// Shows real state only when connected and the config reports wifi_enabled; otherwise it
		// shows the offline label.
		boolean loadedState = connected && loadedConfig != null && loadedConfig.has("wifi_enabled");
		boolean enabled = loadedState && loadedConfig.optBoolean("wifi_enabled");
		boolean stopping = loadedState && loadedConfig.optBoolean("wifi_stop_pending");
		// Label priority: changing, offline, turning off, on, off.
		wifiValue.setText(changingWifi ? AppLanguage.tr(R.string.ui_changing)
			: !loadedState ? AppLanguage.tr(R.string.ui_offline_2) : stopping ? AppLanguage.tr(R.string.ui_turning_off) : enabled ? AppLanguage.tr(R.string.ui_on_2) : AppLanguage.tr(R.string.ui_off_2));
		wifiValue.setTextColor(loadedState && enabled ? UiKit.INK : UiKit.MUTED);
		wifiMetric.setEnabled(loadedState && !busy && !stopping && !changingWifi && !promoDemoMode);
		wifiMetric.setAlpha(wifiMetric.isEnabled() ? 1 : 0.5f);
		wifiMetric.setContentDescription(AppLanguage.tr(R.string.ui_sensor_wi_fi) + wifiValue.getText());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			wifiMetric.setTooltipText(enabled ? AppLanguage.tr(R.string.ui_turn_off_sensor_wi_fi) : AppLanguage.tr(R.string.ui_turn_on_sensor_wi_fi));
		}
		// A timeout of 0 means no shutdown timer; otherwise the hint appends the minutes,
		// defaulting to 5 when the key is missing.
		if (wifiHint != null) wifiHint.setText(!loadedState
			? AppLanguage.tr(R.string.ui_wi_fi_connect_to_see_status)
			: !enabled ? AppLanguage.tr(R.string.ui_wi_fi_is_off_turn_it_on_via_bluetooth)
			: loadedConfig.optBoolean("wifi_manual")
			? AppLanguage.tr(R.string.ui_wi_fi_was_turned_on_manually_and_stays_on)
			: loadedConfig.optInt("wifi_idle_timeout_min", 5) == 0
			? AppLanguage.tr(R.string.ui_wi_fi_is_on_with_no_shutdown_timer)
			: AppLanguage.tr(R.string.ui_wi_fi_started_automatically_timeout_without_clients) + loadedConfig.optInt("wifi_idle_timeout_min", 5) + AppLanguage.tr(R.string.ui_min));
	}

	private void toggleWifi() {
		if (!wifiMetric.isEnabled()) return;
		// Turning Wi-Fi off while connected over Wi-Fi asks for confirmation first, because the
		// link to the device will drop; over Bluetooth LE, or when turning on, the command is sent
		// directly.
		boolean enabled = !loadedConfig.optBoolean("wifi_enabled");
		if (enabled || ReceiverClient.usesBle(this)) changeWifi(enabled);
		else new AlertDialog.Builder(this)
			.setTitle(AppLanguage.tr(R.string.ui_turn_off_sensor_wi_fi_2))
			.setMessage(AppLanguage.tr(R.string.ui_the_receiver_connection_will_drop_to_turn_wi_fi))
			.setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
			.setPositiveButton(AppLanguage.tr(R.string.ui_turn_off), (d, w) -> changeWifi(false)).show();
	}

	private void changeWifi(boolean enabled) {
		// Guard repeated here because the confirmation dialog can be answered after the state has
		// changed.
		if (!connected || busy || changingWifi) return;
		String id = loadedConfig.optString("device_id");
		boolean ble = ReceiverClient.usesBle(this);
		connectionGeneration++;
		changingWifi = true; setBusy(true, AppLanguage.tr(enabled ? R.string.ui_turning_on_receiver_wi_fi : R.string.ui_turning_off_receiver_wi_fi));
		executor.execute(() -> {
			try {
				JSONObject result = client.setWifiEnabled(id, enabled);
				// Over Bluetooth LE the shutdown is verified: after a 700 ms pause the config is
				// read again, and it must show the same device ID with wifi_enabled false, or the
				// change is reported as unconfirmed.
				if (!enabled && ble) {
					Thread.sleep(700);
					result = FirmwareInstaller.checked(client.getConfig());
					if (!id.equals(result.optString("device_id"))
						|| result.optBoolean("wifi_enabled")) {
						throw new IOException(AppLanguage.tr(R.string.ui_couldnt_confirm_wi_fi_shutdown));
					}
				}
				JSONObject accepted = result;
				runOnUiThread(() -> {
					if (isDestroyed()) return; changingWifi = false;
					// Switching Wi-Fi off over Wi-Fi removes the link itself, so monitoring, the
					// client and the Wi-Fi request are all stopped and the screen marks itself
					// offline.
					if (!enabled && !ble) {
						MonitoringService.stopForUser(this);
						ReceiverClient.stop();
						receiverWifi.cancel();
						connected = false;
						setBusy(false, AppLanguage.tr(R.string.ui_sensor_wi_fi_is_turning_off_connect_via_bluetooth));
					} else {
						// The reply replaces loadedConfig without applyConfig, so form fields and
						// the unsaved-change fingerprint are left as the user had them.
						loadedConfig = accepted;
						connected = true;
						updateProduct(accepted.optString("device_type"), id, accepted);
						setBusy(false, enabled
							? "Wi-Fi " + id + AppLanguage.tr(R.string.ui_is_on)
							: AppLanguage.tr(R.string.ui_wi_fi_is_off_bluetooth_connected));
					}
					scheduleConnectionCheck();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (isDestroyed()) return; changingWifi = false;
					// After a failure the link state is re-read rather than assumed.
					connected = ReceiverClient.isConnected(this);
					// IOException messages starting with "BLE" are replaced by the client's
					// current connection status text.
					String reason = error instanceof IOException
						&& error.getMessage() != null
						&& error.getMessage().startsWith("BLE")
						? ReceiverClient.connectionStatus(this) : error.getMessage();
					setBusy(false, AppLanguage.tr(R.string.ui_couldnt_change_wi_fi) + reason);
					scheduleConnectionCheck();
				});
			}
		});
	}

	private void updateBlinkControl() {
		if (continuousBlink == null) return;
		// Only firmware that reports led_blink as a boolean supports the switch.
		boolean supported = loadedConfig != null && loadedConfig.opt("led_blink") instanceof Boolean;
		// While a blink command is running the switch keeps the user's position; otherwise it
		// mirrors the device value, with updatingBlink set so the listener ignores the change.
		if (!changingBlink) {
			updatingBlink = true;
			continuousBlink.setChecked(supported && loadedConfig.optBoolean("led_blink"));
			updatingBlink = false;
		}
		// Enabled only when connected, supported, idle and not in demo mode.
		continuousBlink.setEnabled(connected && supported && !busy && !promoDemoMode);
		continuousBlinkRow.setAlpha(continuousBlink.isEnabled() ? 1 : 0.5f);
		continuousBlinkHelp.setText(connected && !supported
			? AppLanguage.tr(R.string.ui_update_the_receiver_firmware_to_use_continuous_flashing)
			: AppLanguage.tr(R.string.ui_locate_the_connected_device_even_when_indicators_are_off));
	}

	private void changeLedBlink(boolean enabled) {
		if (!connected || busy || promoDemoMode || loadedConfig == null
			|| !(loadedConfig.opt("led_blink") instanceof Boolean)) {
			// A rejected toggle snaps the switch back to the device value.
			updateBlinkControl();
			return;
		}
		String id = loadedConfig.optString("device_id");
		// Invalidates any running poll so it cannot overwrite the state returned by this command.
		connectionGeneration++;
		changingBlink = true;
		setBusy(true, AppLanguage.tr(
			enabled ? R.string.ui_turning_on_continuous_flashing : R.string.ui_turning_off_continuous_flashing));
		executor.execute(() -> {
			try {
				JSONObject updated = client.setLedBlink(id, enabled);
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					changingBlink = false;
					loadedConfig = updated;
					connected = true;
					updateProduct(updated.optString("device_type"), id, updated);
					setBusy(false, AppLanguage.tr(
						enabled ? R.string.ui_continuous_flashing_on
							: R.string.ui_continuous_flashing_off));
					scheduleConnectionCheck();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					changingBlink = false;
					// On failure the connection is treated as lost; setBusy then reaches
					// updateBlinkControl with changingBlink false, which restores the switch to
					// loadedConfig.
					connected = false;
					setBusy(false, AppLanguage.tr(R.string.ui_couldnt_change_flashing)
						+ error.getMessage());
					scheduleConnectionCheck();
				});
			}
		});
	}

	private TextView telemetryValue(LinearLayout row, String title, String initial) {
		LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
		cell.setPadding(dp(8), dp(6), dp(8), dp(6));
		TextView value = UiKit.text(this, initial, 16, UiKit.INK, true); value.setGravity(Gravity.CENTER);
		cell.addView(value, matchWrap());
		TextView label = UiKit.text(this, title, 11, UiKit.MUTED, false); label.setGravity(Gravity.CENTER);
		cell.addView(label, matchWrap());
		// Each cell has weight 1, so the four telemetry cells share the row width equally.
		row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); return value;
	}

	private void updateProduct(String deviceType, String id, JSONObject config) {
		// Diagnostics are shown only when initDiagnostics returns non-empty text.
		String errors = ReceiverClient.initDiagnostics(config);
		initErrors.setText(errors);
		initErrors.setVisibility(errors.isEmpty() ? View.GONE : View.VISIBLE);
		// Unknown or missing device types fall back to the generic device label.
		String product = "tracker".equals(deviceType) ? AppLanguage.tr(R.string.ui_tracking_sensor)
			: "motion_sensor".equals(deviceType) ? AppLanguage.tr(R.string.ui_motion_sensor_2)
			: "base".equals(deviceType) ? AppLanguage.tr(R.string.ui_base_receiver) :
				"airborne".equals(deviceType)
			? AppLanguage.tr(R.string.ui_airborne_gateway) : AppLanguage.tr(R.string.ui_device);
		productType.setText(product
			+ (config == null || config.optString("hardware_model").isEmpty()
			? "" : " · " + config.optString("hardware_model")));
		productId.setText(id);
		updateMotionState(config);
		if (config != null) {
			double battery = config.optDouble("battery_v", Double.NaN);
			// Only a finite, positive voltage is shown; NaN from a missing battery_v shows a dash,
			// while colour and hint still come from BatteryState using the cell count, defaulting
			// to 0.
			if (Double.isFinite(battery) && battery > 0) {
				batteryValue.setText(String.format(AppLanguage.locale(),
					AppLanguage.tr(R.string.ui_2f_v), battery));
			} else batteryValue.setText("—");
			batteryValue.setTextColor(BatteryState.color(battery,
				config.optInt("battery_cells", 0)));
			batteryHint.setText(BatteryState.description(battery,
				config.optInt("battery_cells", 0)));
			batteryHint.setTextColor(BatteryState.color(battery,
				config.optInt("battery_cells", 0)));
			gpsValue.setText(config.has("satellites")
				? String.valueOf(config.optInt("satellites")) : "—");
			// Frequency is shown with three decimals, for example 869.125 for 869.125 MHz.
			radioValue.setText(config.has("frequency_mhz")
				? String.format(AppLanguage.locale(), "%.3f", config.optDouble("frequency_mhz")) : "—");
		}
	}

	private void updateMotionState(JSONObject config) {
		if (motionState == null || motionMode == null) return;
		if (coordinateHelp != null) coordinateHelp.setText(motionMode.isChecked()
			? AppLanguage.tr(R.string.ui_minimum_time_between_triggers_from_5_to_3600_seconds)
			: AppLanguage.tr(R.string.ui_time_between_tracker_coordinate_transmissions_in_seconds));
		// Message priority: no config, switch differs from the device, firmware lacks motion_mode,
		// tracker mode, warm-up countdown, not armed, armed with or without motion. For example,
		// motion mode on with 12 warm-up seconds left shows the arming text with 12.
		motionState.setText(config == null ? AppLanguage.tr(R.string.ui_connect_to_see_status)
			: motionMode.isChecked() != ConfigCompatibility.motionMode(config)
				? AppLanguage.tr(R.string.ui_the_mode_changes_after_saving_and_restarting)
				: !config.has("motion_mode")
				? AppLanguage.tr(R.string.ui_motion_mode_requires_firmware_with_am312_support)
			: !ConfigCompatibility.motionMode(config) ? AppLanguage.tr(R.string.ui_tracker_mode)
			: config.optInt("motion_warmup_remaining_sec", 0) > 0
				? AppLanguage.tr(R.string.ui_arming) + config.optInt("motion_warmup_remaining_sec")
					+ AppLanguage.tr(R.string.ui_s_alerts_disabled)
			: !config.optBoolean("motion_armed", false)
				? AppLanguage.tr(R.string.ui_sensor_is_not_armed_yet)
			: AppLanguage.tr(config.optBoolean("motion_input_active", false)
				? R.string.ui_armed_motion_detected : R.string.ui_armed_no_motion));
	}

	private final Runnable firmwarePoll = new Runnable() {
		@Override public void run() {
			// Re-posts itself every 1000 ms while resumed; onStop removes it, and the resumed
			// check ends the loop if a post slipped through.
			if (resumed && !isDestroyed()) {
				refreshFirmware(); connectionHandler.postDelayed(this, 1000);
			}
		}
	};

	private void refreshFirmware() {
		if (firmwareVersion == null) return;
		JSONObject config = loadedConfig;
		FirmwareUpdates updates = FirmwareUpdates.get(this); FirmwarePackage package_ = updates.cached;
		firmwareVersion.setText(config == null ? AppLanguage.tr(R.string.ui_connect_the_device_to_check_its_version)
			: AppLanguage.tr(R.string.ui_model)
			+ config.optString("hardware_model", AppLanguage.tr(R.string.ui_unknown)) + " · "
			+ config.optString("firmware_version", AppLanguage.tr(R.string.ui_version_unknown)));
		// Install also requires a cached package that reports itself compatible with this config.
		boolean supported = config != null && config.optBoolean("ota_supported");
		boolean compatible = package_ != null && package_.compatible(config);
		double battery = config == null ? Double.NaN : config.optDouble("battery_v", Double.NaN);
		// Requires exactly two battery cells at 7.4–8.5 V inclusive. For example, 7.3 V blocks the
		// install, and NaN fails both comparisons.
		boolean powered = config != null && config.optInt("battery_cells") == 2
			&& battery >= 7.4d && battery <= 8.5d;
		// The install button needs a connected, loaded, idle device, a compatible package and
		// adequate power.
		firmwareInstall.setEnabled(connected && loaded && !busy && compatible && powered
			&& !promoDemoMode);
		firmwareCheck.setEnabled(!installingFirmware && !updates.checking && !promoDemoMode);
		if (!installingFirmware) {
			// A finished install's result text takes priority over the computed status until Check
			// is pressed.
			firmwareStatus.setText(!firmwareResult.isEmpty() ? firmwareResult
				: !connected
				? AppLanguage.tr(R.string.ui_connect_receiver)
				: !supported ? AppLanguage.tr(R.string.ui_this_firmware_needs_an_initial_usb_update)
				: compatible && !powered ? AppLanguage.tr(R.string.ui_installation_requires_7_4_8_5_v)
				: compatible ? AppLanguage.tr(R.string.ui_ready_to_install) + package_.version : updates.status);
			// A firmware_offer launch opens the confirmation once, as soon as installation becomes
			// possible; the extra is removed so it does not open again.
			if (getIntent().getBooleanExtra("firmware_offer", false)
				&& firmwareInstall.isEnabled() && resumed) {
				getIntent().removeExtra("firmware_offer");
				confirmFirmwareUpdate();
			}
		}
	}

	private void confirmFirmwareUpdate() {
		// Unsaved edits block the install because it ends in loadConfig, which would overwrite the
		// form.
		if (!firmwareInstall.isEnabled() || !loadedFingerprint.equals(draftFingerprint())) {
			if (!loadedFingerprint.equals(draftFingerprint())) Toast.makeText(this,
				AppLanguage.tr(R.string.ui_save_or_discard_settings_changes_first), Toast.LENGTH_LONG).show();
			return;
		}
		// The package is captured when the dialog opens; a null package is turned into an error
		// inside installFirmware.
		FirmwarePackage package_ = FirmwareUpdates.get(this).cached;
		String version = package_ == null ? "" : package_.version;
		String notes = package_ == null ? "" : package_.metadata.optString("notes");
		new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_install) + version + "?")
			.setMessage(notes + AppLanguage.tr(R.string.ui_track_recording_will_pause_during_the_update_keep_power))
			.setNegativeButton(AppLanguage.tr(R.string.ui_later), null)
			.setPositiveButton(AppLanguage.tr(R.string.ui_install_2), (dialog, which) -> installFirmware(package_)).show();
	}

	/**
	 * True from the start of installFirmware until its completion callback; it blocks leaving
	 * without confirmation, switching devices and the Wi-Fi panel, and changes the save button
	 * label.
	 */
	private volatile boolean installingFirmware;
	private boolean firmwareServicePaused;
	private Future<?> firmwareWork;
	/**
	 * Outcome text of the last install; refreshFirmware shows it in place of the computed status
	 * until Check clears it.
	 */
	private String firmwareResult = "";

	private void installFirmware(FirmwarePackage package_) {
		// Refuses a second install and installs without a confirmed, loaded device.
		if (installingFirmware || !connected || !loaded) return;
		installingFirmware = true; firmwareResult = "";
		// Invalidates running polls so none can act on the device state during the install.
		connectionGeneration++;
		firmwareProgress.setProgress(0); firmwareProgress.setVisibility(View.VISIBLE);
		firmwareStatus.setText(AppLanguage.tr(R.string.ui_preparing_update));
		setBusy(true, AppLanguage.tr(R.string.ui_updating_firmware)); firmwareInstall.setEnabled(false); firmwareCheck.setEnabled(false);
		// Keeps the screen on for the whole transfer; the completion callback clears the flag.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Unless the user stopped monitoring, the service is told that configuration begins, with
		// the firmware flag set.
		if (!MonitoringService.isUserStopped(this)) {
			firmwareServicePaused = true;
			serviceAction("dev.tracker.app.BEGIN_CONFIGURING", true);
		}
		// The install targets the config as it was when it started, even if loadedConfig changes
		// meanwhile.
		JSONObject target = loadedConfig;
		firmwareWork = executor.submit(() -> {
			String result;
			try {
				// Progress updates arrive on the worker and are moved to the UI thread before
				// touching the views.
				FirmwareInstaller.Progress callback = (percent, message) -> runOnUiThread(() -> {
					if (!isDestroyed()) {
						firmwareProgress.setProgress(percent);
						firmwareStatus.setText(message);
					}
				});
				if (package_ == null) throw new IllegalStateException(AppLanguage.tr(R.string.ui_no_verified_firmware_package));
				FirmwareInstaller.install(this, client, target, package_, callback);
				result = AppLanguage.tr(R.string.ui_firmware_updated_and_version_verified);
			} catch (Exception error) {
				// A null exception message is replaced by a generic stopped text, so the result
				// line is never left without a reason.
				result = AppLanguage.tr(R.string.ui_update_not_confirmed)
					+ (error.getMessage() == null ? AppLanguage.tr(R.string.ui_operation_stopped) : error.getMessage());
			}
			String message = result;
			runOnUiThread(() -> {
				// Cleared before the destroyed check so the flag resets even if the screen is
				// gone.
				installingFirmware = false;
				if (isDestroyed()) return;
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				firmwareResult = message; setBusy(false, message);
				// Reloads to read the new firmware version; when paused, loaded is set false so
				// onResume reloads instead.
				if (resumed) loadConfig(); else loaded = false;
			});
		});
	}

	private void addRole(LinearLayout body, CheckBox checkBox, int iconRes, String description) {
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(12), dp(2), dp(8), dp(2));
		row.setBackground(UiKit.background(UiKit.PAPER, 8, this));
		ImageView icon = new ImageView(this); icon.setImageResource(iconRes);
		icon.setImageTintList(ColorStateList.valueOf(UiKit.INK_SOFT));
		row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
		// The checkbox text becomes the row label, then is cleared so it is not drawn twice; it
		// stays as the content description.
		String title = checkBox.getText().toString();
		LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
		labels.setPadding(0, dp(8), 0, dp(8));
		labels.addView(UiKit.text(this, title, 16, UiKit.INK, false), matchWrap());
		labels.addView(UiKit.text(this, description, 12, UiKit.MUTED, false), topMargin(4));
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
		labelParams.leftMargin = dp(12); row.addView(labels, labelParams);
		checkBox.setText(""); checkBox.setContentDescription(title);
		row.addView(checkBox, new LinearLayout.LayoutParams(dp(48), dp(48)));
		// Tapping anywhere on the row toggles the box, but only while it is enabled.
		row.setOnClickListener(view -> { if (checkBox.isEnabled()) checkBox.performClick(); });
		body.addView(row, topMargin(8));
	}

	private void addHelp(LinearLayout body, String text) {
		TextView help = UiKit.text(this, text, 12, UiKit.MUTED, false);
		help.setPadding(0, dp(2), 0, dp(10)); body.addView(help, matchWrap());
	}

	/**
	 * Every stepper created by numericRow; setFormEnabled enables each one only when its input
	 * field is enabled.
	 */
	private final java.util.List<View> stepperButtons = new java.util.ArrayList<>();

	private ImageButton stepperButton(int iconRes, String label, EditText input, int step, int fallbackMin, int fallbackMax) {
		ImageButton button = UiKit.iconButton(this, iconRes, UiKit.INK, UiKit.RIPPLE, false);
		button.setContentDescription(label);
		// The target field is stored as the tag so setFormEnabled can read its enabled state.
		button.setTag(input);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(label);
		button.setOnClickListener(view -> {
			int value;
			try {
				// An empty or non-numeric field steps from fallbackMin instead.
				value = Integer.parseInt(input.getText().toString());
			} catch (NumberFormatException ignored) {
				value = fallbackMin;
			}
			// The field's tag holds its config key, assigned in setFormEnabled, and selects the
			// device-reported limits.
			String field = input.getTag() instanceof String ? (String) input.getTag() : "";
			int min = ConfigCompatibility.limit(loadedConfig, field, "min", fallbackMin);
			int max = ConfigCompatibility.limit(loadedConfig, field, "max", fallbackMax);
			// Clamps value + step into min..max. For example, heartbeat 3600 with + and max 3600
			// stays 3600; an empty send-interval field with − becomes fallback 5 − 1 = 4, then
			// clamps to 5.
			input.setText(String.valueOf(Math.max(min, Math.min(max, value + step))));
			input.setError(null);
		});
		stepperButtons.add(button);
		return button;
	}

	private void addRule(LinearLayout root) {
		View rule = new View(this);
		rule.setBackgroundColor(UiKit.RULE);
		root.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
	}

	private void numericRow(LinearLayout parent, String title, String unit, EditText input, int min, int max) {
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(8), 0, dp(8));
		LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
		labels.addView(UiKit.text(this, title, 15, UiKit.INK, false), matchWrap());
		labels.addView(UiKit.text(this, unit, 12, UiKit.MUTED, false), matchWrap());
		row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
		input.setGravity(Gravity.CENTER); input.setContentDescription(title);
		// Four digits allow up to 9999; ranges are enforced by the steppers and validatedConfig.
		// This filter list replaces any earlier one on the field.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		row.addView(stepperButton(R.drawable.ic_remove_24, AppLanguage.tr(R.string.ui_decrease_2) + title, input, -1, min, max),
			new LinearLayout.LayoutParams(dp(48), dp(48)));
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(dp(64), -2);
		input.setPadding(dp(4), dp(8), dp(4), dp(8));
		row.addView(input, inputParams);
		row.addView(stepperButton(R.drawable.ic_add_24, AppLanguage.tr(R.string.ui_increase_2) + title, input, 1, min, max),
			new LinearLayout.LayoutParams(dp(48), dp(48)));
		parent.addView(row, matchWrap());
	}

	private View lbtSetting() {
		radioLbt = new Switch(this);
		return switchSetting(AppLanguage.tr(R.string.ui_listen_before_talk_lbt), radioLbt);
	}

	private View switchSetting(String title, Switch toggle) {
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(56)); row.setPadding(0, dp(8), 0, dp(8));
		TextView label = UiKit.text(this, title, 15, UiKit.INK, false);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
		labelParams.rightMargin = dp(16); row.addView(label, labelParams);
		toggle.setShowText(false); toggle.setContentDescription(title);
		toggle.setMinimumWidth(dp(56)); toggle.setMinimumHeight(dp(48));
		row.addView(toggle, new LinearLayout.LayoutParams(-2, dp(48)));
		// Tapping the row toggles the switch only while it is enabled.
		row.setOnClickListener(view -> { if (toggle.isEnabled()) toggle.performClick(); });
		return row;
	}

	private void setFormEnabled(boolean enabled) {
		EditText[] fields = {deviceId, coordinateInterval, heartbeatInterval, repeats,
			txCode, rxCodes, wifiIdleTimeout};
		String[] fieldKeys = {"device_id", "coordinate_interval_sec",
			"heartbeat_interval_sec", "radio_repeats", "tx_code", "rx_codes",
			"wifi_idle_timeout_min"};
		for (int index = 0; index < fields.length; index++) {
			// Field order must match the key order; the tags feed the stepper limit lookup and are
			// reassigned on every call.
			fields[index].setTag(fieldKeys[index]);
			fields[index].setEnabled(enabled); fields[index].setAlpha(enabled ? 1 : 0.5f);
		}
		transmitter.setEnabled(enabled); receiver.setEnabled(enabled); repeater.setEnabled(enabled);
		for (CheckBox checkBox : new CheckBox[]{transmitter, receiver, repeater}) {
			((View) checkBox.getParent()).setAlpha(checkBox.isEnabled() ? 1 : 0.5f);
		}
		// The LBT row is always visible; only its enabled state follows the form.
		radioLbtRow.setVisibility(View.VISIBLE);
		radioLbt.setEnabled(enabled); radioLbtRow.setAlpha(radioLbt.isEnabled() ? 1 : 0.5f);
		hideCoordinates.setEnabled(enabled); hideCoordinatesRow.setAlpha(enabled ? 1 : 0.5f);
		motionMode.setEnabled(enabled); motionModeRow.setAlpha(enabled ? 1 : 0.5f);
		ledIndication.setEnabled(enabled); ledIndicationRow.setAlpha(enabled ? 1 : 0.5f);
		radioFrequency.setEnabled(enabled);
		radioFrequency.setAlpha(radioFrequency.isEnabled() ? 1 : 0.5f);
		radioPower.setEnabled(enabled); radioPower.setAlpha(enabled ? 1 : 0.5f);
		for (View button : stepperButtons) {
			// A stepper is enabled only when the form is enabled and its own field is enabled.
			boolean buttonEnabled = enabled && ((View) button.getTag()).isEnabled();
			button.setEnabled(buttonEnabled); button.setAlpha(buttonEnabled ? 1 : 0.35f);
		}
		// Save never becomes enabled in demo mode.
		save.setEnabled(enabled && !promoDemoMode); save.setAlpha(save.isEnabled() ? 1 : 0.4f);
		// Wi-Fi and blink controls depend on connected and busy, so they are refreshed together
		// with the form.
		updateWifiMetric(); updateBlinkControl();
	}

	/**
	 * Joins every value that a save sends, separated by "|", with spinners taken by position. The
	 * continuous-flash switch is left out because its changes are sent immediately and never
	 * saved.
	 */
	private String draftFingerprint() {
		return deviceId.getText() + "|" + transmitter.isChecked()
			+ "|" + receiver.isChecked() + "|" + repeater.isChecked()
			+ "|" + coordinateInterval.getText() + "|" + heartbeatInterval.getText()
			+ "|" + repeats.getText() + "|" + radioLbt.isChecked()
			+ "|" + radioFrequency.getSelectedItemPosition()
			+ "|" + radioPower.getSelectedItemPosition()
			+ "|" + hideCoordinates.isChecked() + "|" + motionMode.isChecked()
			+ "|" + ledIndication.isChecked()
			+ "|" + wifiIdleTimeout.getText() + "|" + txCode.getText()
			+ "|" + rxCodes.getText();
	}

	private void leaveSettings() {
		// Priority: confirm interrupting an install, confirm abandoning verification, ignore back
		// while another operation runs, confirm discarding edits, otherwise leave.
		if (installingFirmware) {
			new AlertDialog.Builder(this)
				.setTitle(AppLanguage.tr(R.string.ui_interrupt_update))
				.setMessage(AppLanguage.tr(R.string.ui_an_unfinished_transfer_will_be_canceled_if_the_device))
				.setNegativeButton(AppLanguage.tr(R.string.ui_continue_update), null)
				.setPositiveButton(AppLanguage.tr(R.string.ui_interrupt), (dialog, which) -> finish()).show();
		} else if (pendingRequest != null) {
			new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_stop_waiting_for_connection))
				.setMessage(AppLanguage.tr(R.string.ui_settings_have_not_yet_been_verified_after_restart_the))
				.setNegativeButton(AppLanguage.tr(R.string.ui_wait), null)
				.setPositiveButton(AppLanguage.tr(R.string.ui_leave), (dialog, which) -> finish()).show();
		} else if (busy && loaded) {
			// Stay until the running operation has finished.
		} else if (loaded && !draftFingerprint().equals(loadedFingerprint)
				&& !promoDemoMode) {
			new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_discard_changes))
				.setMessage(AppLanguage.tr(R.string.ui_settings_havent_been_saved_yet))
				.setNegativeButton(AppLanguage.tr(R.string.ui_continue), null)
				.setPositiveButton(AppLanguage.tr(R.string.ui_leave), (dialog, which) -> finish()).show();
		} else finish();
	}

	@Override public void onBackPressed() { leaveSettings(); }

	private void confirmReload() {
		// While a save awaits verification, refresh restarts the wait: a new timeout window, a
		// fresh permission attempt and a new Wi-Fi request.
		if (pendingRequest != null && !writingConfig) {
			// Restart waiting for the saved settings to be verified.
			pendingStartedAt = SystemClock.elapsedRealtime();
			pendingTimedOut = false;
			wifiPermissionAttempted = false;
			wifiReconnectStatus = "";
			receiverWifi.cancel();
			requestPendingWifi();
			setBusy(true, reconnectMessage());
			scheduleConnectionCheck();
			return;
		}
		// Outside verification, refresh is ignored while busy or in demo mode.
		if (busy || promoDemoMode) return;
		// Unsaved edits are only discarded after confirmation.
		if (loaded && !draftFingerprint().equals(loadedFingerprint)) {
			new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_refresh_settings_2))
				.setMessage(AppLanguage.tr(R.string.ui_unsaved_changes_will_be_discarded))
				.setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
				.setPositiveButton(AppLanguage.tr(R.string.ui_refresh), (dialog, which) -> loadConfig()).show();
		} else loadConfig();
	}

	private void loadConfig() {
		// Invalidates any running poll; the loaded config comes back through
		// acceptConnectionConfig, which calls applyConfig because loaded is now false.
		connectionGeneration++;
		connected = false; loaded = false;
		setBusy(true, AppLanguage.tr(R.string.ui_connecting_to_device));
		executor.execute(() -> {
			try {
				ReceiverClient.Response response = settingsRequest(
					"GET", "/api/config", null, 2500);
				// A non-success reply is turned into an exception so that both failure paths show
				// the same connection status.
				if (!response.successful()) throw new IllegalStateException(
					ReceiverClient.errorMessage(response));
				JSONObject config = response.json();
				runOnUiThread(() -> {
					if (!isDestroyed()) acceptConnectionConfig(config);
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (!isDestroyed()) setBusy(false,
						ReceiverClient.connectionStatus(this));
				});
			}
		});
	}

	private void scheduleConnectionCheck() {
		// Removing first keeps at most one poll queued.
		connectionHandler.removeCallbacks(connectionPoll);
		if (resumed && !isDestroyed() && !promoDemoMode) {
			// Polls every 1.5 s during verification and every 3 s otherwise.
			connectionHandler.postDelayed(connectionPoll,
				pendingRequest == null ? 3000 : 1500);
		}
	}

	private void checkConnection() {
		if (!resumed || isDestroyed()) return;
		// A busy screen skips polling unless the busy state is a pending verification; writes and
		// running polls also defer it.
		if ((busy && pendingRequest == null) || writingConfig || checkingConnection) {
			scheduleConnectionCheck();
			return;
		}
		checkingConnection = true;
		int attemptGeneration = connectionGeneration;
		// Captured now so the result is routed by the state at launch, not at return.
		boolean verifyRestart = pendingRequest != null;
		executor.execute(() -> {
			JSONObject config = null;
			JSONObject heartbeat = null;
			try {
				ReceiverClient.Response response = settingsRequest(
					"GET", "/api/config", null, 2500);
				config = response.successful() ? response.json() : null;
				// The heartbeat is fetched only during verification and only when the config
				// request succeeded.
				if (verifyRestart && config != null) {
					ReceiverClient.Response heartbeatResponse =
						settingsRequest("GET", "/api/heartbeat", null, 1800);
					if (heartbeatResponse.successful()) {
						heartbeat = heartbeatResponse.json();
					}
				}
			} catch (Exception ignored) {
			}
			JSONObject result = config;
			JSONObject heartbeatResult = heartbeat;
			// Exceptions leave config null, which the handlers treat as the device being
			// unreachable.
			runOnUiThread(() -> {
				// Cleared before the destroyed check so a later poll is never blocked.
				checkingConnection = false;
				if (isDestroyed()) return;
				// Results are applied only if no user action or stop happened since the poll
				// started.
				if (resumed && attemptGeneration == connectionGeneration) {
					if (pendingRequest != null) {
						acceptSavedConfig(result, heartbeatResult);
					} else if (!busy) {
						// While another command is busy the result is dropped; the command itself
						// updates the state.
						acceptConnectionConfig(result);
					}
				}
				scheduleConnectionCheck();
			});
		});
	}

	private static boolean sameConfiguration(JSONObject previous, JSONObject current) {
		// True only when both configs exist and have the same non-empty device_id, schema_version
		// and config_revision. For example, revision 7 against 8 returns false; a config missing
		// config_revision never matches.
		return previous != null && current != null
			&& !previous.optString("device_id").isEmpty()
			&& previous.optString("device_id").equals(
				current.optString("device_id"))
			&& previous.has("schema_version") && current.has("schema_version")
			&& previous.optLong("schema_version") ==
				current.optLong("schema_version")
			&& previous.has("config_revision") && current.has("config_revision")
			&& previous.optLong("config_revision") ==
				current.optLong("config_revision");
	}

	private void acceptConnectionConfig(JSONObject config) {
		// When the device reports the same revision, only the live values and telemetry are
		// refreshed, leaving the form untouched.
		if (config != null && sameConfiguration(loadedConfig, config)) {
			updateProduct(config.optString("device_type"),
				config.optString("device_id"), config);
			loadedConfig = config; updateWifiMetric(); updateBlinkControl();
		}
		// A config without ID, revision or schema counts as no connection.
		if (config == null || config.optString("device_id").isEmpty()
				|| !config.has("config_revision") || !config.has("schema_version")) {
			connected = false;
			setBusy(false, ReceiverClient.connectionStatus(this));
		} else if (!loaded || loadedConfig == null) {
			applyConfig(config);
		} else if (!sameConfiguration(loadedConfig, config)) {
			// The device changed elsewhere: with no local edits the form reloads; with edits it
			// keeps them, marks itself offline and asks for a refresh, so stale edits cannot
			// overwrite the newer config.
			if (draftFingerprint().equals(loadedFingerprint)) {
				applyConfig(config);
			} else {
				connected = false;
				setBusy(false, AppLanguage.tr(R.string.ui_device_or_settings_changed_refresh_settings));
			}
		} else if (!connected) {
			connected = true;
			setBusy(false, ReceiverClient.connectionStatus(this));
		}
	}

	private void applyConfig(JSONObject config) {
		loadedConfig = config;
		// Stored to be sent back unchanged with the next write.
		configRevision = config.optLong("config_revision", 0);
		deviceId.setText(config.optString("device_id", ""));
		hardwareType = config.optString("device_type", "unknown");
		// A missing radio_functions object leaves all three roles unchecked.
		JSONObject rf = config.optJSONObject("radio_functions");
		if (rf == null) rf = new JSONObject();
		transmitter.setChecked(rf.optBoolean("transmitter", false));
		receiver.setChecked(rf.optBoolean("receiver", false));
		repeater.setChecked(rf.optBoolean("repeater", false));
		coordinateInterval.setText(String.valueOf(
			config.optInt("coordinate_interval_sec", 10)));
		heartbeatInterval.setText(String.valueOf(
			config.optInt("heartbeat_interval_sec", 60)));
		wifiIdleTimeout.setText(String.valueOf(
			config.optInt("wifi_idle_timeout_min", 5)));
		repeats.setText(String.valueOf(config.optInt("radio_repeats", 3)));
		radioLbt.setChecked(config.optBoolean("radio_lbt", false));
		hideCoordinates.setChecked(config.optBoolean("hide_coordinates", false));
		motionMode.setChecked(ConfigCompatibility.motionMode(config));
		ledIndication.setChecked(ConfigCompatibility.ledIndication(config));
		// A missing or unknown frequency becomes 869125000 Hz and an invalid power becomes 22 dBm,
		// so the spinners always show a listed value.
		long frequencyHz = config.optLong("radio_frequency_hz", 869125000L);
		if (!RadioFrequency.valid(frequencyHz)) frequencyHz = 869125000L;
		radioFrequency.setSelection(RadioFrequency.index(frequencyHz));
		long powerDbm = config.optLong("radio_power_dbm", 22L);
		if (!RadioPower.valid(powerDbm)) powerDbm = 22L;
		radioPower.setSelection(RadioPower.index(powerDbm));
		txCode.setText(config.optString("tx_code", ""));
		// Empty receive codes are skipped and the rest joined with ", ", the form validatedConfig
		// splits on commas.
		JSONArray codes = config.optJSONArray("rx_codes");
		java.util.List<String> rows = new java.util.ArrayList<>();
		if (codes != null) for (int index = 0; index < codes.length(); index++) {
			String code = codes.optString(index, "");
			if (!code.isEmpty()) rows.add(code);
		}
		rxCodes.setText(android.text.TextUtils.join(", ", rows));
		// Set before setBusy so the form becomes enabled; the fingerprint is taken after every
		// field is filled.
		loaded = true; connected = true; loadedFingerprint = draftFingerprint();
		updateProduct(config.optString("device_type", "unknown"),
			config.optString("device_id", ""), config);
		setBusy(false, (config.optBoolean("simulated", false) ? AppLanguage.tr(R.string.ui_demo_2) : "")
			+ ReceiverClient.connectionStatus(this));
	}

	private void saveConfig() {
		// Asks for confirmation when the selected frequency differs from the device's, using
		// 869125000 Hz when the device reports none.
		if (loaded && connected && !busy && !promoDemoMode && radioFrequency.isEnabled()
			&& RadioFrequency.hz(radioFrequency.getSelectedItemPosition())
				!= loadedConfig.optLong("radio_frequency_hz", 869125000L)) {
			new AlertDialog.Builder(this)
				.setTitle(AppLanguage.tr(R.string.ui_change_radio_frequency))
				.setMessage(AppLanguage.tr(R.string.ui_after_restarting_the_device_will_lose_contact_with_participants))
				.setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
				.setPositiveButton(AppLanguage.tr(R.string.ui_change),
					(dialog, which) -> commitConfig()).show();
		} else {
			commitConfig();
		}
	}

	private void commitConfig() {
		// Rechecked because the confirmation dialog may be answered after the state has changed.
		if (!loaded || !connected || busy || promoDemoMode) return;
		try {
			// Validation runs on the UI thread before anything is sent; a failure shows a Toast
			// and starts nothing.
			JSONObject config = validatedConfig();
			JSONObject before = loadedConfig;
			// Invalidates polls so none can act while the write runs.
			connectionGeneration++;
			writingConfig = true;
			setBusy(true, AppLanguage.tr(R.string.ui_saving_settings));
			save.setEnabled(false);
			executor.execute(() -> {
				ReceiverClient.Response response = null;
				JSONObject heartbeat = null;
				boolean writeStarted = false;
				Exception failure = null;
				try {
					// The device must still match the config the form was built from; otherwise
					// the write is refused before anything is sent.
					ReceiverClient.Response baseline =
						settingsRequest("GET", "/api/config", null, 2500);
					if (!baseline.successful()
						|| !sameConfiguration(before, baseline.json())) {
						throw new IllegalStateException(
							AppLanguage.tr(R.string.ui_device_or_settings_changed_refresh_settings));
					}
					// A best-effort heartbeat snapshot from before the write, later compared to
					// judge whether the device rebooted.
					try {
						ReceiverClient.Response heartbeatResponse =
							settingsRequest("GET", "/api/heartbeat", null, 1800);
						if (heartbeatResponse.successful()) {
							heartbeat = heartbeatResponse.json();
						}
					} catch (Exception ignored) {
						heartbeat = null;
					}
					// Set just before the PUT: from here a failure may still mean the device
					// received the settings.
					writeStarted = true;
					response = settingsRequest("PUT", "/api/config", config, 3500);
					// For 422, 409 and 503 the device's own message is shown, with a generic hint
					// if it has none; other codes show "HTTP" and the number.
					if (!response.successful()) throw new IllegalStateException(
						response.code == 422 || response.code == 409
							|| response.code == 503
							? response.json().optString("message",
								AppLanguage.tr(R.string.ui_check_the_values_and_board_capabilities))
							: "HTTP " + response.code);
					JSONObject accepted = response.json();
					JSONObject heartbeatResult = heartbeat;
					runOnUiThread(() -> {
						if (isDestroyed()) return;
						awaitSavedConfig(before, config, accepted, heartbeatResult);
					});
					return;
				} catch (Exception error) {
					failure = error;
				}
				// A write that may have reached the device is verified after its restart.
				boolean sent = writeStarted && (response == null
					|| response.successful());
				JSONObject heartbeatResult = heartbeat;
				Exception saveFailure = failure;
				runOnUiThread(() -> {
					if (isDestroyed()) return;
					writingConfig = false;
					// sent is true when the PUT threw without a reply or succeeded and later
					// processing threw; a non-success reply or an earlier failure leaves it false.
					if (sent) {
						awaitSavedConfig(before, config, null, heartbeatResult);
						// Set after awaitSavedConfig, which resets it, because the lost reply
						// already counts as restart evidence.
						pendingDisconnected = true;
					} else {
						// Nothing was written, so the form stays as entered and the screen marks
						// itself offline.
						connected = false;
						setBusy(false, AppLanguage.tr(R.string.ui_couldnt_save_2)
							+ saveFailure.getMessage());
					}
				});
			});
		} catch (IllegalArgumentException error) {
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void awaitSavedConfig(JSONObject before, JSONObject request,
			JSONObject response, JSONObject heartbeat) {
		writingConfig = false; pendingBefore = before; pendingRequest = request;
		pendingResponse = response; pendingHeartbeat = heartbeat;
		// Verification timing starts now; polling switches to the faster 1.5 s interval.
		pendingStartedAt = SystemClock.elapsedRealtime();
		pendingDisconnected = false; pendingTimedOut = false;
		wifiReconnectStatus = ""; wifiPermissionAttempted = false; connected = false;
		setBusy(true, reconnectMessage());
		requestPendingWifi();
		scheduleConnectionCheck();
	}

	private String reconnectMessage() {
		// Bluetooth LE needs no network switch, so only waiting or timeout text applies.
		if (ReceiverClient.usesBle(this)) return pendingTimedOut
			? AppLanguage.tr(R.string.ui_bluetooth_restart_not_confirmed_check_again_your_entries_are)
			: AppLanguage.tr(R.string.ui_bluetooth_waiting_for_restart_and_checking_settings);
		// Requires pendingRequest to be set; the Wi-Fi network to join is named after the
		// requested device ID.
		String target = pendingRequest.optString("device_id");
		// Priority: timeout with reconnect details, plain timeout, reconnect status, then waiting
		// text that depends on whether the PUT reply arrived.
		if (pendingTimedOut && !wifiReconnectStatus.isEmpty()) return wifiReconnectStatus
			+ AppLanguage.tr(R.string.ui_select_the) + target + AppLanguage.tr(R.string.ui_network_manually_or_tap_refresh_to_retry);
		if (pendingTimedOut) return AppLanguage.tr(R.string.ui_save_not_yet_verified_connect_to_wi_fi) + target
			+ AppLanguage.tr(R.string.ui_and_tap_refresh_your_entries_are_still_on_screen);
		if (!wifiReconnectStatus.isEmpty()) return wifiReconnectStatus;
		return pendingResponse == null
			? AppLanguage.tr(R.string.ui_no_write_response_waiting_for_the_network) + target + AppLanguage.tr(R.string.ui_and_checking_settings)
			: AppLanguage.tr(R.string.ui_saved_waiting_for_restart_and_connection_to) + target + "…";
	}

	private void acceptSavedConfig(JSONObject config, JSONObject heartbeat) {
		if (pendingRequest == null) return;
		// A failed read after the write counts as evidence that the device restarted.
		if (config == null) pendingDisconnected = true;
		// A restart is assumed required unless the PUT reply explicitly says otherwise; a missing
		// reply also means required.
		boolean rebootRequired = pendingResponse == null
			|| pendingResponse.optBoolean("reboot_required", true);
		// The heartbeat must come from the requested device ID, which is the new ID if the user
		// renamed the device.
		boolean sameReceiver = heartbeat != null && pendingRequest.optString(
			"device_id").equals(heartbeat.optString("receiver_id"));
		boolean bootConfirmed = ConfigCompatibility.rebootConfirmed(
			pendingHeartbeat, sameReceiver ? heartbeat : null, pendingDisconnected);
		// Accepted when the reported revision matches the save and either no restart is needed or
		// the same device confirms a reboot.
		if (ConfigCompatibility.savedRevisionMatches(pendingBefore, pendingRequest,
			pendingResponse, config) && (!rebootRequired
			|| (sameReceiver && bootConfirmed))) {
			java.util.List<String> unconfirmed = ConfigCompatibility.unconfirmedFields(
				pendingRequest, config);
			// Pending state is cleared before applyConfig, so setBusy shows the normal label and
			// polling returns to 3 s.
			pendingRequest = null; pendingBefore = null; pendingResponse = null;
			pendingHeartbeat = null; pendingTimedOut = false;
			applyConfig(config);
			String status;
			if (!unconfirmed.isEmpty()) {
				java.util.List<String> names = new java.util.ArrayList<>();
				for (String field : unconfirmed) names.add(settingName(field));
				status = AppLanguage.tr(R.string.ui_firmware_didnt_confirm)
					+ android.text.TextUtils.join(", ", names)
					+ AppLanguage.tr(R.string.ui_check_the_values_or_update_the_firmware_device_values);
			} else status = rebootRequired
				? AppLanguage.tr(R.string.ui_settings_verified_device_restarted_and_connected)
				: AppLanguage.tr(R.string.ui_settings_verified_this_firmware_doesnt_require_a_restart);
			setBusy(false, status);
			// Set after setBusy, which would otherwise pick the dot colour from the message text.
			if (!unconfirmed.isEmpty()) setStatusIndicator(UiKit.ERROR);
			return;
		}
		// Timeout after 90 s of waiting, but never while the permission dialog is open; the Wi-Fi
		// request is then cancelled.
		if (!wifiPermissionInFlight && SystemClock.elapsedRealtime()
			- pendingStartedAt >= SAVE_RECONNECT_TIMEOUT_MS) {
			pendingTimedOut = true;
			receiverWifi.cancel();
		}
		// After the timeout the spinner stops but polling continues, so a late restart can still
		// be verified.
		connected = false; setBusy(!pendingTimedOut, reconnectMessage());
	}

	private static String settingName(String field) {
		switch (field) {
			case "coordinate_interval_sec": return AppLanguage.tr(R.string.ui_send_interval_2);
			case "heartbeat_interval_sec": return AppLanguage.tr(R.string.ui_heartbeat_2);
			case "wifi_idle_timeout_min": return AppLanguage.tr(R.string.ui_wi_fi_shutdown_timer_2);
			case "radio_repeats": return AppLanguage.tr(R.string.ui_repeats_2);
			case "radio_lbt": return "LBT";
			case "radio_frequency_hz": return AppLanguage.tr(R.string.ui_radio_frequency_2);
			case "radio_power_dbm": return AppLanguage.tr(R.string.ui_transmitter_power_2);
			case "tx_code": return AppLanguage.tr(R.string.ui_transmit_code_2);
			case "rx_codes": return AppLanguage.tr(R.string.ui_receive_codes_2);
			case "hide_coordinates": return AppLanguage.tr(R.string.ui_coordinate_privacy);
			case "motion_mode": return AppLanguage.tr(R.string.ui_motion_sensor_mode_2);
			case "led_indication": return AppLanguage.tr(R.string.ui_led_indicators_2);
			case "device_id": return AppLanguage.tr(R.string.ui_device_name);
			case "radio_functions": return AppLanguage.tr(R.string.ui_radio_modes);
			// Unknown keys are shown as the raw field name.
			default: return field;
		}
	}

	private JSONObject validatedConfig() {
		String id = normalized(deviceId.getText().toString());
		// After trimming and uppercasing, the ID must be 1–16 characters from A–Z, 0–9, underscore
		// and hyphen.
		if (!id.matches("[A-Z0-9_-]{1,16}")) {
			deviceId.setError(AppLanguage.tr(R.string.ui_1_16_characters_a_z_0_9_and));
			deviceId.requestFocus();
			throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_id_1_16_characters_a_z_0_9_hyphen));
		}
		// Fields are checked in this order; the first invalid one gets the error mark and focus.
		int interval = configNumber(coordinateInterval, "coordinate_interval_sec",
			5, 3600, AppLanguage.tr(R.string.ui_send_interval));
		int heartbeat = configNumber(heartbeatInterval, "heartbeat_interval_sec",
			15, 3600, AppLanguage.tr(R.string.ui_heartbeat_interval));
		int wifi = configNumber(wifiIdleTimeout, "wifi_idle_timeout_min",
			0, 1440, AppLanguage.tr(R.string.ui_wi_fi_shutdown_timer));
		int radioRepeats = configNumber(repeats, "radio_repeats", 1, 5, AppLanguage.tr(R.string.ui_repeat_count));
		String tx = normalized(txCode.getText().toString());
		// The transmit code may be empty; otherwise 1–10 characters from A–Z and 0–9.
		if (!tx.isEmpty() && !tx.matches("[A-Z0-9]{1,10}")) {
			txCode.setError(AppLanguage.tr(R.string.ui_up_to_10_characters_a_z_and_0_9));
			txCode.requestFocus();
			throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_transmit_code_up_to_10_characters_a_z_and));
		}
		JSONArray rx = new JSONArray(); java.util.List<String> keys = new java.util.ArrayList<>();
		// Splits on commas, skips blanks and drops repeats while keeping first-seen order. For
		// example, "forest1, search1, FOREST1" becomes FOREST1 and SEARCH1.
		String[] parts = rxCodes.getText().toString().split(",");
		for (String part : parts) {
			String key = normalized(part);
			if (key.isEmpty()) continue;
			if (!key.matches("[A-Z0-9]{1,10}")) {
				rxCodes.setError(AppLanguage.tr(R.string.ui_comma_separated_codes_a_z_0_9));
				rxCodes.requestFocus();
				throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_each_receive_code_up_to_10_characters_a_z));
			}
			if (!keys.contains(key)) { keys.add(key); rx.put(key); }
		}
		// The 16-code limit applies after duplicates are removed.
		if (keys.size() > 16) throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_at_most_16_receive_codes_are_allowed));
		try {
			JSONObject rf = new JSONObject();
			rf.put("transmitter", transmitter.isChecked());
			rf.put("receiver", receiver.isChecked());
			rf.put("repeater", repeater.isChecked());
			JSONObject config = new JSONObject();
			config.put("schema_version", 2);
			// The revision read from the device is sent back unchanged alongside schema version 2.
			config.put("config_revision", configRevision);
			config.put("device_id", id);
			config.put("device_type", hardwareType);
			config.put("radio_functions", rf);
			config.put("coordinate_interval_sec", interval);
			config.put("heartbeat_interval_sec", heartbeat);
			config.put("wifi_idle_timeout_min", wifi);
			config.put("radio_repeats", radioRepeats);
			config.put("radio_lbt", radioLbt.isChecked());
			config.put("hide_coordinates", hideCoordinates.isChecked());
			config.put("motion_mode", motionMode.isChecked());
			config.put("led_indication", ledIndication.isChecked());
			config.put("radio_frequency_hz", RadioFrequency.hz(
				radioFrequency.getSelectedItemPosition()));
			config.put("radio_power_dbm", RadioPower.dbm(radioPower.getSelectedItemPosition()));
			config.put("tx_code", tx);
			config.put("rx_codes", rx);
			// Outside demo mode, ConfigCompatibility.prepare shapes the request against the loaded
			// config before it is sent.
			return promoDemoMode ? config
				: ConfigCompatibility.prepare(loadedConfig, config);
		} catch (Exception ignored) {
			// Any JSON failure becomes IllegalArgumentException, the type callers already catch.
			throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_couldnt_assemble_settings));
		}
	}

	/**
	 * Device-reported min and max override the fallbacks when loadedConfig provides them.
	 */
	private int configNumber(EditText input, String field, int fallbackMin,
			int fallbackMax, String label) {
		return integerInRange(input,
			ConfigCompatibility.limit(loadedConfig, field, "min", fallbackMin),
			ConfigCompatibility.limit(loadedConfig, field, "max", fallbackMax), label);
	}

	private ReceiverClient.Response settingsRequest(String method, String path,
			JSONObject body, int timeoutMs) throws Exception {
		// Transport choice: Bluetooth LE through the client; the dedicated receiver network when
		// available; a reconnecting network fails fast; otherwise the client's default path.
		if (ReceiverClient.usesBle(this)) {
			return client.request(method, path, body, timeoutMs);
		}
		if (receiverWifi.available()) {
			return receiverWifi.request(method, path, body, timeoutMs);
		}
		ReceiverWifiRequest.State state = receiverWifi.state();
		if (state == ReceiverWifiRequest.State.REQUESTING
			|| state == ReceiverWifiRequest.State.LOST) {
			// While the receiver network is being requested or was lost, requests fail instead of
			// going out over another network; polls treat this as unreachable.
			throw new IOException("Receiver Wi-Fi is reconnecting");
		}
		return client.request(method, path, body, timeoutMs);
	}

	private void requestPendingWifi() {
		// Only Wi-Fi connections need the network switch.
		if (ReceiverClient.usesBle(this)) return;
		if (pendingRequest == null || !resumed || isDestroyed()
				|| pendingTimedOut || promoDemoMode) return;
		String id = pendingRequest.optString("device_id");
		// Below Android 10 the network cannot be requested from the app, so only an instruction to
		// pick it manually is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			wifiReconnectStatus = AppLanguage.tr(R.string.ui_select_the_network) + id
				+ AppLanguage.tr(R.string.ui_in_android_wi_fi_settings);
			return;
		}
		if (wifiPermissionInFlight) return;
		// Android 13 and later need the nearby Wi-Fi devices permission; earlier versions need
		// precise location, requested together with coarse location.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? Manifest.permission.NEARBY_WIFI_DEVICES
			: Manifest.permission.ACCESS_FINE_LOCATION;
		if (checkSelfPermission(permission)
				!= PackageManager.PERMISSION_GRANTED) {
			wifiReconnectStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? AppLanguage.tr(R.string.ui_allow_nearby_device_access_to_reconnect_wi_fi)
				: AppLanguage.tr(R.string.ui_allow_precise_location_to_reconnect_wi_fi);
			// The prompt is shown at most once per wait; after that only the status text explains
			// what is missing.
			if (!wifiPermissionAttempted) {
				wifiPermissionInFlight = true;
				wifiPermissionAttempted = true;
				requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					? new String[] { permission }
					: new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, permission },
					WIFI_PERMISSION_REQUEST);
			}
			return;
		}
		WifiManager wifiManager = (WifiManager) getApplicationContext()
			.getSystemService(WIFI_SERVICE);
		// Wi-Fi switched off on the phone blocks the request and is reported instead.
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			wifiReconnectStatus = AppLanguage.tr(R.string.ui_wi_fi_is_off_turn_it_on_in_android);
			return;
		}
		// Before Android 13, location services must also be switched on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			LocationManager location = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (location == null || !location.isLocationEnabled()) {
				wifiReconnectStatus = AppLanguage.tr(R.string.ui_turn_on_location_in_android_settings_to_connect_via);
				return;
			}
		}
		// A failed request for the same network is not retried automatically; refresh or the Wi-Fi
		// panel restarts it.
		if (receiverWifi.state() == ReceiverWifiRequest.State.FAILED
			&& id.equals(receiverWifi.ssid())) return;
		// Retained so onStop and onDestroy keep the request open.
		receiverWifi.retainForMonitoring(this);
		receiverWifi.start(id);
	}

	private void receiverWifiChanged() {
		if (pendingRequest == null || !resumed || isDestroyed()) return;
		switch (receiverWifi.state()) {
			case REQUESTING:
				wifiReconnectStatus = AppLanguage.tr(R.string.ui_connecting_to_wi_fi)
					+ receiverWifi.ssid()
					+ AppLanguage.tr(R.string.ui_confirm_the_android_prompt_if_it_appears);
				break;
			// Regaining the receiver network restarts the timeout so verification gets a full
			// window.
			case AVAILABLE:
				wifiReconnectStatus = "Wi-Fi " + receiverWifi.ssid()
					+ AppLanguage.tr(R.string.ui_connected_checking_restart_and_settings);
				// Restart the verification timeout once the receiver network is available.
				pendingStartedAt = SystemClock.elapsedRealtime();
				break;
			// Losing the network counts as restart evidence.
			case LOST:
				pendingDisconnected = true;
				wifiReconnectStatus = AppLanguage.tr(R.string.ui_receiver_restarting_reconnecting_to_wi_fi)
					+ receiverWifi.ssid() + "…";
				break;
			// A declined or failed request ends the wait at once.
			case FAILED:
				wifiReconnectStatus = AppLanguage.tr(R.string.ui_android_couldnt_connect_wi_fi_request_declined_or_network);
				pendingTimedOut = true;
				break;
			default:
				return;
		}
		// Every handled state refreshes the message and triggers a prompt poll.
		setBusy(!pendingTimedOut, reconnectMessage());
		scheduleConnectionCheck();
	}

	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != WIFI_PERMISSION_REQUEST) return;
		// Cleared for any answer so the timeout can fire again.
		wifiPermissionInFlight = false;
		if (pendingRequest == null || isDestroyed()) return;
		// Time spent in the dialog does not count toward the timeout.
		pendingStartedAt = SystemClock.elapsedRealtime();
		String requestedPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? Manifest.permission.NEARBY_WIFI_DEVICES
			: Manifest.permission.ACCESS_FINE_LOCATION;
		// Granted: retry the network request; denied: end the wait with an explanation.
		if (checkSelfPermission(requestedPermission)
				== PackageManager.PERMISSION_GRANTED) {
			wifiReconnectStatus = "";
			requestPendingWifi();
		} else {
			wifiReconnectStatus = AppLanguage.tr(R.string.ui_no_permission_to_connect_to_wi_fi_automatically);
			pendingTimedOut = true;
		}
		setBusy(!pendingTimedOut, reconnectMessage());
		scheduleConnectionCheck();
	}

	private void openWifiPanel() {
		if (ReceiverClient.usesBle(this)) {
			startActivityForResult(new Intent(this, ReceiverPickerActivity.class).putExtra("wifi_picker", true), 9203);
			return;
		}
		// The app's own network request is cancelled before the user picks a network.
		receiverWifi.cancel();
		// The system panel is used from Android 10, the full settings screen before that; result
		// 9201 resumes verification or reloads.
		startActivityForResult(BuildVersion.hasWifiPanel()
			? new Intent(Settings.Panel.ACTION_WIFI)
			: new Intent(Settings.ACTION_WIFI_SETTINGS), 9201);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the Bluetooth or Wi-Fi picker, the screen reloads unless a save or install is
		// running.
		if (requestCode == 9203 && pendingRequest == null && !installingFirmware) {
			confirmReload(); return;
		}
		// Returning from the Wi-Fi panel during verification restarts the wait and the network
		// request.
		if (requestCode == 9201) {
			if (pendingRequest != null) {
				pendingStartedAt = SystemClock.elapsedRealtime();
				pendingTimedOut = false;
				wifiReconnectStatus = "";
				requestPendingWifi();
				scheduleConnectionCheck();
			} else confirmReload();
		}
	}

	/**
	 * Settings.Panel exists from Android 10 (API 29).
	 */
	private static final class BuildVersion {
		static boolean hasWifiPanel() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		}
	}

	private void setBusy(boolean value, String message) {
		busy = value;
		// Initialisation errors are hidden while disconnected, since they describe the last
		// connected state.
		if (!connected && initErrors != null) initErrors.setVisibility(View.GONE);
		// The form is editable only when loaded, connected and not busy.
		setFormEnabled(loaded && connected && !busy);
		retry.setEnabled(!busy && !promoDemoMode); retry.setAlpha(busy ? 0.4f : 1f);
		// Label priority: firmware, blink command, Wi-Fi change, verification wait, saving or
		// loading, then the default.
		save.setText(installingFirmware ? AppLanguage.tr(R.string.ui_updating_firmware)
			: changingBlink ? AppLanguage.tr(R.string.ui_sending_command)
			: changingWifi ? AppLanguage.tr(R.string.ui_changing_wi_fi)
			: pendingRequest != null ? AppLanguage.tr(R.string.ui_waiting_for_receiver)
			: busy && loaded ? AppLanguage.tr(R.string.ui_saving) : AppLanguage.tr(R.string.ui_save_changes));
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		status.setText(message);
		if (transportHint != null) {
			// The transport line is shown only when connected, and in demo mode without a real
			// client connection.
			boolean visible = connected && (promoDemoMode
					|| ReceiverClient.isConnected(this));
			transportHint.setText(visible
				? AppLanguage.tr(R.string.ui_connection) + (ReceiverClient.usesBle(this)
					? "Bluetooth LE" : "Wi-Fi") + (promoDemoMode ? AppLanguage.tr(R.string.ui_demo) : "")
				: "");
			transportHint.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// Messages starting or containing the listed Russian or English failure wording turn the
		// dot red; otherwise it is grey while busy or offline and green when idle and connected.
		setStatusIndicator(message.startsWith("Не ") || message.startsWith("Нет ")
			|| message.contains("не отвечает")
			|| message.startsWith("Couldn't ") || message.startsWith("No ")
			|| message.contains("not responding") ? UiKit.ERROR
			: busy || !connected ? UiKit.MUTED : UiKit.SUCCESS);
	}

	private void setStatusIndicator(int color) {
		if (statusIndicator == null) return;
		GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL);
		dot.setColor(color); statusIndicator.setBackground(dot);
	}

	private void serviceAction(String action) {
		serviceAction(action, false);
	}

	private void serviceAction(String action, boolean firmwareUpdate) {
		// Nothing is sent after the user stopped the monitoring service.
		if (MonitoringService.isUserStopped(this)) return;
		Intent intent = new Intent(this, MonitoringService.class).setAction(action)
			.putExtra("firmware_update", firmwareUpdate);
		// From Android 8 the service is started as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
		else startService(intent);
	}

	private static int integerInRange(EditText input, int min, int max, String label) {
		try {
			int value = Integer.parseInt(input.getText().toString().trim());
			// An out-of-range number is handled like unparsable input. For example, "4" for a
			// 5..3600 field marks the field, focuses it and throws with the label and range.
			if (value < min || value > max) throw new NumberFormatException();
			return value;
		} catch (NumberFormatException ignored) {
			input.setError(AppLanguage.tr(R.string.ui_from) + min + AppLanguage.tr(R.string.ui_to) + max);
			input.requestFocus();
			throw new IllegalArgumentException(label + AppLanguage.tr(R.string.ui_value_from) + min + AppLanguage.tr(R.string.ui_to) + max);
		}
	}

	/**
	 * Locale.US keeps uppercasing independent of the device language; null becomes an empty
	 * string.
	 */
	private static String normalized(String value) {
		return value == null ? "" : value.trim().toUpperCase(Locale.US);
	}

	private void addField(LinearLayout body, String title, View field) {
		TextView label = body(title); label.setTextSize(13); label.setTextColor(UiKit.MUTED);
		body.addView(label, topMargin(14)); body.addView(field, topMargin(6));
	}

	private EditText textField(String hint, boolean number) {
		EditText input = new EditText(this); input.setHint(hint); input.setHintTextColor(UiKit.MUTED);
		input.setTextColor(UiKit.INK); input.setTextSize(16); input.setSingleLine(true);
		input.setMinHeight(dp(52)); input.setPadding(dp(12), dp(8), dp(12), dp(8));
		input.setBackground(UiKit.outlinedBackground(Color.WHITE, UiKit.RULE, 8, this));
		// Numeric fields get a number keypad; text fields request capital letters.
		input.setInputType(number ? InputType.TYPE_CLASS_NUMBER
			: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		return input;
	}

	private CheckBox checkBox(String label) {
		CheckBox box = new CheckBox(this); box.setText(label); box.setTextSize(16); box.setTextColor(UiKit.INK);
		// Accent tint when checked, muted tint otherwise.
		box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{UiKit.ACCENT, UiKit.MUTED}));
		box.setMinHeight(dp(52)); box.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
		box.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); box.setPadding(dp(4), 0, dp(4), 0); return box;
	}

	private TextView title(String text) {
		TextView view = new TextView(this); view.setText(text); view.setTextSize(20); view.setTextColor(UiKit.INK);
		view.setTypeface(null, Typeface.BOLD); return view;
	}

	private TextView sectionTitle(String text) {
		TextView view = body(text); view.setTextSize(14); view.setTextColor(UiKit.INK); view.setTypeface(null, Typeface.BOLD); return view;
	}

	private TextView body(String text) {
		TextView view = new TextView(this); view.setText(text); view.setTextSize(15); view.setTextColor(UiKit.INK); return view;
	}

	private LinearLayout.LayoutParams matchWrap() {
		return new LinearLayout.LayoutParams(-1, -2);
	}

	private LinearLayout.LayoutParams topMargin(int top) {
		LinearLayout.LayoutParams params = matchWrap(); params.topMargin = dp(top); return params;
	}

	/**
	 * Converts dp to pixels, rounding to nearest. For example, 5 dp at density 1.5 gives 7.5 + 0.5
	 * = 8 px.
	 */
	private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}
