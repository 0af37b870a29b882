/*
 * Builds the list of chat destinations a user can pick and decides, for each, whether a message
 * goes by internet or radio, to which address, and why sending may be blocked. choices collects
 * the broadcast entry, then radio devices, then app conversations. path works out the route and
 * reason from account identities, the live online connection, stored online availability and radio
 * reasons. A ChatSendAttempt passed to path fixes the route and target, so a retry does not decide
 * them again. enqueue puts an online send in the database queue and wakes the online chat that
 * belongs to the same owner.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Lists chat destinations and resolves the route, target and blocking reason for each. */
class ChatDestinations {
    /** The broadcast destination shown as the group chat. */
    static final Destination PUBLIC =
            new Destination("broadcast", "", "");

    private final Context context;
    private final TrackerDatabase db;

    ChatDestinations(Context context, TrackerDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * enqueue compares its owner argument with this value, so a message prepared under one account
     * is refused after the account changes.
     */
    String owner() { return new CloudAccount(context).user(); }

    /**
     * Entries are keyed by Destination.key and come out in insertion order. A later entry with an
     * existing key replaces the value but keeps the first position.
     */
    Map<String, Destination> choices(String owner) throws Exception {
        LinkedHashMap<String, Destination> choices = new LinkedHashMap<>();
        choices.put(PUBLIC.key(), PUBLIC);
        // Runs the device query twice, with legacy false and then true. A device returned by both
        // keeps its first position but takes the Destination built from the second row.
        for (boolean legacy : new boolean[] {false, true})
            try (Cursor c = db.queryChatDevices(legacy, UiKit.ACCENT)) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    // Own devices and devices with an app installation are left out, matching the
                    // own_device and use_app_chat blocks in path.
                    if (db.isOwnDevice(id) || !db.deviceApp(id).isEmpty()) continue;
                    Destination option = new Destination("device", id,
                            SenderPresentation.resolve(context, db, id, "", c.getString(1)).name);
                    choices.put(option.key(), option);
                }
            }
        // App conversations come after all devices, each keyed as "app:" plus its installation id.
        for (JSONObject conversation : db.appConversations(owner)) {
            String installation = conversation.getString("id");
            Destination option = new Destination("app", installation,
                    SenderPresentation.resolve(context, db, "", installation,
                            conversation.getString("name")).name);
            choices.put(option.key(), option);
        }
        return choices;
    }

    /**
     * A connection that belongs to another account counts as not connected.
     */
    boolean connected(String owner) {
        OnlineChat chat = OnlineChat.current();
        return chat != null && chat.connected() && owner.equals(chat.owner());
    }

    String appRadioReason(String target) {
        return MonitoringService.appRadioReason(target);
    }

    String radioReason(String kind, String id) {
        return ChatAvailability.current.reason(kind, id, SystemClock.elapsedRealtime());
    }

    /**
     * True only when PrivateChatRoute chooses INTERNET, given ownership of the target, the live
     * connection and stored online availability, with the last two flags false.
     */
    boolean internetAvailable(String owner, String target) {
        PrivateChatRoute.Route route = PrivateChatRoute.choose(
                AccountIdentities.forOwner(context, owner).owns(target), connected(owner),
                db.onlineAvailable(owner, target, System.currentTimeMillis()), false, false);
        return route == PrivateChatRoute.Route.INTERNET;
    }

    /**
     * Returns the first contact alias with an empty radio reason. If no alias qualifies, it
     * returns the target itself even though that target may be blocked. For example, with aliases
     * [a, b] where only b has an empty reason, the result is b.
     */
    String radioTarget(String owner, String target) {
        for (String alias : db.contactAliases(owner, target))
            if (appRadioReason(alias).isEmpty()) return alias;
        return target;
    }

    /**
     * An empty reason in the returned Path means the message can be sent.
     */
    Path path(String owner, Destination destination, ChatSendAttempt attempt) {
        // This is a reference comparison, so only the shared PUBLIC constant takes the broadcast
        // branch.
        if (destination == PUBLIC)
            return new Path(PrivateChatRoute.Route.RADIO, "",
                    radioReason("broadcast", ""));
        // Any other kind, such as "unavailable", gets a radio path with no target and reason
        // recipient_offline.
        if (!"device".equals(destination.kind) && !"app".equals(destination.kind))
            return new Path(PrivateChatRoute.Route.RADIO, "", "recipient_offline");
        AccountIdentities identities = AccountIdentities.forOwner(context, owner);
        if ("device".equals(destination.kind)) {
            // The checks run in order: own device, then app installed, then identity overflow, and
            // only then live radio availability. The first match supplies the reason.
            String reason = db.isOwnDevice(destination.id) ? "own_device"
                    : !db.deviceApp(destination.id).isEmpty() ? "use_app_chat"
                    : identities.overflow ? "own_identity_limit"
                    : radioReason("device", destination.id);
            return new Path(PrivateChatRoute.Route.RADIO, destination.id, reason);
        }
        // With an attempt, the stored route decides rather than current availability, so a retry
        // keeps its first route.
        boolean internetAvailable = attempt == null ? internetAvailable(owner, destination.id)
                : attempt.route == PrivateChatRoute.Route.INTERNET;
        // The target comes from the attempt, else the stored online route, else a radio alias.
        String target = attempt != null ? attempt.target
                : internetAvailable ? db.onlineRoute(owner, destination.id)
                : radioTarget(owner, destination.id);
        String reason = "";
        // The first matching rule wins: own account, then a peer or target that is not canonical,
        // then radio unavailability, then a missing online link. For example, when internet is
        // available, the peer is canonical and linked, and the target is not owned, the reason
        // stays empty.
        if (identities.owns(destination.id) || identities.owns(target)) reason = "own_account";
        else if (!destination.id.equals(db.canonicalPeer(owner, destination.id))
                || !destination.id.equals(db.canonicalPeer(owner, target)))
            reason = "recipient_offline";
        else if (!internetAvailable)
            reason = identities.overflow ? "own_identity_limit" : appRadioReason(target);
        else if (!db.onlineLinked(owner, target)) reason = "recipient_offline";
        // The route follows internetAvailable even when a reason blocks sending.
        return new Path(internetAvailable ? PrivateChatRoute.Route.INTERNET
                : PrivateChatRoute.Route.RADIO, target, reason);
    }

    void enqueue(String owner, ChatSendAttempt attempt) throws Exception {
        // Throws when the cloud account changed after the caller read owner, so nothing is queued
        // under the wrong account.
        if (!owner.equals(owner())) throw new IllegalStateException(AppLanguage.tr(R.string.ui_account_changed));
        // The queued payload carries the attempt id, so resending the same attempt reuses that id.
        db.queueOnline(owner, AppInstallation.id(context), attempt.target,
                new JSONObject().put("id", attempt.id).put("text", attempt.text), "send");
        OnlineChat chat = OnlineChat.current();
        // The online chat is woken only when it belongs to this owner.
        if (chat != null && owner.equals(chat.owner())) chat.wake();
    }

    static final class Destination {
        final String kind;
        final String id;
        final String label;

        Destination(String kind, String id, String label) {
            this.kind = kind;
            this.id = id;
            this.label = label;
        }

        /**
         * For example, a device "abc" has key "device:abc" and PUBLIC has key "broadcast:". Only
         * kind "unavailable" uses the bare id.
         */
        String key() { return "unavailable".equals(kind) ? id : kind + ":" + id; }

        @Override public String toString() {
            // Display text for the picker. The broadcast entry shows the translated group chat
            // label.
            if (this == PUBLIC) return AppLanguage.tr(R.string.ui_group_chat);
            if ("app".equals(kind))
                return label + " · " + id.substring(0, Math.min(12, id.length()));
            // A device shows its id after the label only when the two differ.
            return "device".equals(kind) && !label.equals(id)
                    ? label + " · " + id : label;
        }
    }

    static final class Path {
        final PrivateChatRoute.Route route;
        final String target;
        final String reason;

        Path(PrivateChatRoute.Route route, String target, String reason) {
            this.route = route;
            this.target = target;
            this.reason = reason;
        }

        /**
         * True only for the INTERNET route.
         */
        boolean online() { return route == PrivateChatRoute.Route.INTERNET; }
    }
}
