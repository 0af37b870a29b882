/*
 * Checks AccountIdentities under Robolectric: which installation ids count as owned, how the peer
 * of a message is picked, how stored identity replies are kept per account, and the bound of 128
 * ids in a profile. Before each test a test key store is installed and a cloud account for user
 * "u" with token "t" is written. Most remember calls use that same user and token, and current or
 * forOwner then read back what was stored.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountIdentitiesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Three distinct, well-formed 64-character ids, none of them all zeros.
   */
  private final String a = "a".repeat(64), b = "b".repeat(64), c = "c".repeat(64);

  /**
   * TestKeyStore.install runs first because CloudAccount.write follows it and stores the account
   * through that store.
   */
  @Before public void signIn() throws Exception {
    TestKeyStore.install();
    new CloudAccount(context).write(new JSONObject().put("userId", "u").put("token", "t"));
  }

  /**
   * Builds the reply shape that remember reads. A null argument leaves that key out, so a test can
   * check that a missing field keeps the value already stored.
   */
  private static JSONObject reply(Object installations, Object participant) throws Exception {
    JSONObject identities = new JSONObject();
    if (installations != null) identities.put("installations", installations);
    if (participant != null) identities.put("participant", participant);
    return new JSONObject().put("identities", identities);
  }

  private static JSONObject message(String from, String to) throws Exception {
    return new JSONObject().put("from", from).put("to", to);
  }

  /**
   * Of the listed ids, only a becomes owned; the all-zero id, the malformed "x", the empty string
   * and the unlisted c do not. The app's own id is owned without being listed. For a message with
   * one owned side, peer gives the other side: a to c and c to self both give c. The pairs c to b,
   * a to a and c to "bad" give "".
   */
  @Test public void ownsThisAndRememberedInstallationsAndFindsThePeer() throws Exception {
    String self = AppInstallation.id(context);
    AccountIdentities.remember(context, "u", "t", reply(new JSONArray().put(a).put("0".repeat(64)).put("x"), b));
    AccountIdentities own = AccountIdentities.current(context);
    assertTrue(own.owns(self) && own.owns(a));
    assertFalse(own.owns("0".repeat(64)) || own.owns("x") || own.owns("") || own.owns(c));
    assertEquals(b, own.participant);
    assertTrue(AccountIdentities.forOwner(context, "u", c).owns(c));
    assertEquals(c, own.peer(message(a, c)));
    assertEquals(c, own.peer(message(c, self)));
    assertEquals("", own.peer(message(c, b)));
    assertEquals("", own.peer(message(a, a)));
    assertEquals("", own.peer(message(c, "bad")));
  }

  /**
   * Only the first reply sticks for user "u". The reply for token "old-token", the one for user
   * "v", one without an identities object and one with both fields missing leave a and b in place.
   * A participant given as "" then clears the participant, while the installations stay.
   */
  @Test public void rememberKeepsOnlyTheStoredAccountsAndOldFields() throws Exception {
    AccountIdentities.remember(context, "u", "t", reply(new JSONArray().put(a), b));
    AccountIdentities.remember(context, "u", "old-token", reply(new JSONArray().put(c), ""));
    AccountIdentities.remember(context, "v", "t", reply(new JSONArray().put(c), ""));
    AccountIdentities.remember(context, "u", "t", new JSONObject().put("items", new JSONArray()));
    AccountIdentities.remember(context, "u", "t", reply(null, null));
    AccountIdentities own = AccountIdentities.forOwner(context, "u");
    assertTrue(own.owns(a));
    assertFalse(own.owns(c));
    assertEquals(b, own.participant);
    assertFalse(AccountIdentities.forOwner(context, "v").owns(c));
    AccountIdentities.remember(context, "u", "t", reply(null, ""));
    assertEquals("", AccountIdentities.forOwner(context, "u").participant);
    assertTrue(AccountIdentities.forOwner(context, "u").owns(a));
  }

  /**
   * The ids are 1 to 127 written as 64 hex digits, so none is all zeros. With the app's own id
   * that makes 128, which just fits. Adding a makes 129 in all(), sets overflow, and profileIds
   * still gives 128 with the app's own id first.
   */
  @Test public void profileTakesAtMost128IdsSelfFirst() throws Exception {
    String self = AppInstallation.id(context);
    JSONArray many = new JSONArray();
    for (int i = 0; i < 127; i++) many.put(String.format("%064x", i + 1));
    AccountIdentities.remember(context, "u", "t", reply(many, null));
    AccountIdentities fits = AccountIdentities.current(context);
    assertFalse(fits.overflow);
    assertEquals(128, fits.profileIds(self).length());
    many.put(a);
    AccountIdentities.remember(context, "u", "t", reply(many, null));
    AccountIdentities over = AccountIdentities.current(context);
    assertTrue(over.overflow);
    assertEquals(129, over.all().size());
    JSONArray profile = over.profileIds(self);
    assertEquals(128, profile.length());
    assertEquals(self, profile.getString(0));
  }
}
