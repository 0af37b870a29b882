/*
 * The installation ids that belong to one cloud account: this installation, the account's other
 * installations as the cloud server last reported them, and the account's participant id. The
 * server's replies carry them as "identities": {"installations": [...], "participant": ""}; they
 * are kept per account owner in the "cloud" preferences under "identities:<owner>".
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountIdentities {
    /** The most own ids a receiver profile takes (DemoReceiver refuses more). */
    private static final int PROFILE_LIMIT = 128;
    private final Set<String> ids = new LinkedHashSet<>();
    /** True when the account has more ids than a receiver profile can carry. */
    final boolean overflow;
    /** "" or the account's 64-hex participant id. */
    final String participant;

    private AccountIdentities(String self, String extra, JSONObject stored) {
        ids.add(self);
        if (valid(extra)) ids.add(extra);
        JSONArray installations = stored.optJSONArray("installations");
        if (installations != null) for (int i = 0; i < installations.length(); i++)
            if (valid(installations.optString(i))) ids.add(installations.optString(i));
        overflow = ids.size() > PROFILE_LIMIT;
        participant = stored.optString("participant");
    }

    static AccountIdentities current(Context context) {
        return forOwner(context, new CloudAccount(context).user());
    }

    static AccountIdentities forOwner(Context context, String owner) {
        return forOwner(context, owner, "");
    }

    /** The extra installation counts as owned too. */
    static AccountIdentities forOwner(Context context, String owner, String installation) {
        JSONObject stored;
        try {
            stored = new JSONObject(prefs(context).getString("identities:" + owner, "{}"));
        } catch (JSONException e) {
            // Only remember writes the value, always as a JSON object.
            throw new IllegalStateException(e);
        }
        return new AccountIdentities(AppInstallation.id(context), installation, stored);
    }

    /**
     * Keeps the identities of a server reply while (owner, token) is still the stored account; a
     * field the reply lacks keeps its old value. Synchronized on the class, so two replies cannot
     * interleave their read and write.
     */
    static synchronized void remember(Context context, String owner, String token, JSONObject response) throws Exception {
        JSONObject identities = response.optJSONObject("identities");
        if (identities == null) return;
        JSONObject account = new CloudAccount(context).read();
        if (owner.isEmpty() || !owner.equals(account.optString("userId")) || !token.equals(account.optString("token"))) return;
        String key = "identities:" + owner;
        JSONObject stored = new JSONObject(prefs(context).getString(key, "{}"));
        JSONArray installations = identities.optJSONArray("installations");
        if (installations != null) {
            JSONArray valid = new JSONArray();
            for (int i = 0; i < installations.length(); i++)
                if (valid(installations.optString(i))) valid.put(installations.optString(i));
            stored.put("installations", valid);
        }
        String participant = identities.optString("participant", null);
        if (participant != null && (participant.isEmpty() || valid(participant))) stored.put("participant", participant);
        prefs(context).edit().putString(key, stored.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
    }

    /** All zeros is the radio broadcast address, never an installation. */
    private static boolean valid(String id) {
        return OnlineChatProtocol.installation(id) && !id.matches("0{64}");
    }

    /** False for "" and invalid ids: the set holds valid ids only. */
    boolean owns(String id) {
        return ids.contains(id);
    }

    /**
     * Like OnlineChatProtocol.peer with any owned id as self: the other party of a message between
     * two distinct valid ids, or "" when neither side is owned.
     */
    String peer(JSONObject message) {
        String source = message.optString("from");
        String target = message.optString("to");
        if (!OnlineChatProtocol.installation(source) || !OnlineChatProtocol.installation(target) || source.equals(target)) return "";
        if (owns(source)) return target;
        if (owns(target)) return source;
        return "";
    }

    Set<String> all() {
        return Collections.unmodifiableSet(ids);
    }

    /** self first, then the other own ids, at most PROFILE_LIMIT in all. */
    JSONArray profileIds(String self) {
        JSONArray result = new JSONArray();
        if (owns(self)) result.put(self);
        for (String id : ids)
            if (result.length() < PROFILE_LIMIT && !id.equals(self)) result.put(id);
        return result;
    }
}
