/*
 * Whether radio chat can send right now, from the receiver's last chat status
 * (MonitoringService.updateChatAvailability). reason() gives "" when a send is possible, else a
 * code that explanation() turns into text. A status older than FRESH_MS, or none since
 * disconnect(), counts as an unavailable radio.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ChatAvailability {
    static final ChatAvailability current = new ChatAvailability();
    /** The service goes offline after a minute without a receiver reply (OFFLINE_AFTER_MS). */
    private static final long FRESH_MS = 60_000L;

    private boolean connected;
    private long updatedElapsed;
    private String receiverId = "";
    private boolean chatSupported;
    private String reason = "";
    private boolean receiverEnabled;
    private Map<String, String> deviceReasons = Collections.emptyMap();
    private Set<String> voiceRoutes = Collections.emptySet();
    private Map<String, String> appBindings = Collections.emptyMap();

    /**
     * deviceReasons maps each listed peer to "" (reachable) or its reason; voiceRoutes are the
     * peers with a phone connected; appBindings maps installation to device. otherAccountRoutes
     * is taken for the caller's sake and not kept: no check here rests on it.
     */
    synchronized void update(String receiverId, boolean chatSupported, String reason, boolean receiverEnabled,
                             Map<String, String> deviceReasons, Set<String> voiceRoutes, Set<String> otherAccountRoutes,
                             Map<String, String> appBindings, long elapsedNow) {
        connected = true;
        updatedElapsed = elapsedNow;
        this.receiverId = receiverId;
        this.chatSupported = chatSupported;
        this.reason = reason;
        this.receiverEnabled = receiverEnabled;
        this.deviceReasons = new HashMap<>(deviceReasons);
        this.voiceRoutes = new HashSet<>(voiceRoutes);
        this.appBindings = new HashMap<>(appBindings);
    }

    synchronized void disconnect() {
        connected = false;
    }

    private boolean fresh(long elapsedNow) {
        return connected && elapsedNow - updatedElapsed <= FRESH_MS;
    }

    /**
     * The first reason wins: no fresh status, chat unsupported, the receiver's own reason, then
     * for a device: reception off, not listed, the device's reason, no phone at the device.
     */
    synchronized String reason(String kind, String id, long elapsedNow) {
        if (!fresh(elapsedNow)) return "radio_unavailable";
        if (!chatSupported) return "receiver_firmware_old";
        if (!reason.isEmpty()) return reason;
        if ("broadcast".equals(kind)) return "";
        if (!"device".equals(kind)) return "recipient_offline";
        // Private messages need the receiver's reception (DemoReceiver refuses them without it).
        if (!receiverEnabled) return "radio_rx_disabled";
        String device = deviceReasons.get(id);
        if (device == null) return "recipient_offline";
        if (!device.isEmpty()) return device;
        return voiceRoutes.contains(id) ? "" : "recipient_phone_offline";
    }

    /** The device bound to the installation on this receiver, while the status is fresh. */
    synchronized String authorDevice(String receiverId, String installation, long elapsedNow) {
        if (!fresh(elapsedNow) || !this.receiverId.equals(receiverId)) return null;
        return appBindings.get(installation);
    }

    /**
     * Firmware that predates phone_connected reports a peer without a phone only through its
     * reason.
     */
    static boolean legacyPhoneConnected(String reason) {
        return !"recipient_phone_offline".equals(reason);
    }

    /** Text for a reason code; anything else (the receiver's free text) is shown as it is. */
    static String explanation(String code) {
        switch (code) {
            case "own_account": return tr(R.string.ui_you_cant_send_private_messages_to_your_own_account);
            case "own_device": return tr(R.string.ui_you_cant_message_your_own_sensor);
            case "own_identity_limit": return tr(R.string.ui_this_account_has_more_apps_than_the_receiver_supports);
            case "use_app_chat": return tr(R.string.ui_open_the_app_chat_using_the_button_in_the);
            case "recipient_offline": return tr(R.string.ui_no_recent_data_from_the_recipients_sensor_sending_is);
            case "recipient_phone_offline": return tr(R.string.ui_no_phone_running_vzagone_is_connected_to_the_recipients);
            case "recipient_identity_unknown": return tr(R.string.ui_recipient_phone_status_unknown_wait_for_data_or_update);
            case "recipient_identity_mismatch": return tr(R.string.ui_the_app_id_changed_wait_for_the_participant_list);
            case "receiver_firmware_old": return tr(R.string.ui_update_the_sensor_firmware_to_send_geodata);
            case "radio_unavailable": return tr(R.string.ui_your_sensors_radio_is_temporarily_unavailable);
            case "radio_tx_disabled": return tr(R.string.ui_enable_transmission_in_your_sensor_settings);
            case "radio_rx_disabled": return tr(R.string.ui_enable_reception_in_your_sensor_settings_to_send_private);
            case "send_failed": return tr(R.string.ui_sending_is_temporarily_unavailable_your_message_text_was_saved);
            case "send_result_unknown": return tr(R.string.ui_delivery_not_confirmed_your_message_was_saved);
            case "account_changed": return tr(R.string.ui_account_changed_select_the_recipient_again);
            case "invalid_app_message_or_geodata": return tr(R.string.ui_this_geodata_isnt_supported_over_radio_geometry_was_preserved);
            case "invalid_app_destination": return tr(R.string.ui_select_the_group_chat_or_an_app_chat);
            case "app_payload_too_large": return tr(R.string.ui_geodata_is_too_large_for_radio_geometry_is_unchanged);
            case "app_message_conflict": return tr(R.string.ui_recipient_changed_select_the_chat_again);
            case "app_identity_required":
            case "session_required": return tr(R.string.ui_connect_your_phone_to_your_sensor_to_send_a);
            case "device_busy": return tr(R.string.ui_sensor_queue_busy_try_again_later);
            default: return code;
        }
    }
}
