/*
 * Imports geometry shared through incoming chat messages into the local geometry library. apply
 * opens a GeoLibrary and runs applyPending for the signed-in cloud user. When something was
 * imported, it requests a cloud sync and broadcasts a package-local data-changed intent. Any
 * exception there is logged and swallowed.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceivedGeodata {
  static void apply(Context context, TrackerDatabase database) {
    try (GeoLibrary library = new GeoLibrary(context)) {
      if (applyPending(database, library, new CloudAccount(context).user())) {
        CloudSynchronizer.request();
        context.sendBroadcast(new Intent(
            "dev.tracker.app.DATA_CHANGED")
            .setPackage(context.getPackageName())
            .putExtra("geo_changed", true));
      }
    } catch (Exception e) { Log.w("Vzagone", "Shared geometry import unavailable", e); }
  }

  static boolean applyPending(TrackerDatabase database, GeoLibrary library, String receiverAccount) {
    // Selects incoming rows not yet applied, unowned or owned by this account, excluding live and
    // location types, whose payload text mentions a geo or geodata key. The LIKE test is only a
    // prefilter; the parsed JSON is checked below.
    Cursor cursor = database.getReadableDatabase().rawQuery(
        "select id,client_message_id,logical_source,logical_id,payload_json"
        + " from chat_messages where outgoing=0 and geo_applied=0"
        + " and (owner='' or owner=?)"
        + " and message_type not in ('live','location')"
        + " and (payload_json like '%\"geo\"%' or payload_json like '%\"geodata\"%')"
        + " order by id", new String[] { receiverAccount });
    boolean changed = false;
    try {
      while (cursor.moveToNext()) {
        String rowId = cursor.getString(0);
        try {
          JSONObject payload;
          // An unparseable payload is marked applied so it is not retried on every pass.
          try { payload = new JSONObject(cursor.getString(4)); } catch (JSONException e) {
            Log.w("Vzagone", "Invalid shared geometry payload", e);
            markApplied(database, rowId);
            continue;
          }
          // Live or location kinds and payloads without a geometry object are skipped without
          // marking, so they are selected again on the next pass.
          if ("live".equals(payload.optString("kind")) || "location".equals(payload.optString("kind"))) continue;
          JSONObject geometry = payload.optJSONObject("geo");
          if (geometry == null) geometry = payload.optJSONObject("geodata");
          if (geometry == null) continue;
          String logicalSource = cursor.getString(2);
          String logicalId = cursor.getString(3);
          // Missing logical source and id fall back to payload fields. The key is source:id, for
          // example a1:m7, when both are known, otherwise the client_message_id column.
          if (logicalSource.isEmpty()) logicalSource = payload.optString("source_installation_id",
              payload.optString("from"));
          if (logicalId.isEmpty()) logicalId = payload.optString("client_message_id",
              payload.optString("id"));
          String key = logicalSource.isEmpty() || logicalId.isEmpty()
              ? cursor.getString(1) : logicalSource + ":" + logicalId;
          // Route messages are not imported as shared geometry; they are only marked applied.
          if (RouteChatShare.isRoute(payload)) {
            markApplied(database, rowId);
            continue;
          }
          GeoLibrary.SharedImport result = library.receiveShared(key, geometry, receiverAccount);
          // Without a target map the row stays pending for a later pass; every other result marks
          // it applied, and only IMPORTED counts as a change.
          if (result == GeoLibrary.SharedImport.NO_TARGET_MAP) continue;
          changed |= result == GeoLibrary.SharedImport.IMPORTED;
          markApplied(database, rowId);
        } catch (Exception e) {
          // A failing row is logged and left unapplied, and the loop continues with the next row.
          Log.w("Vzagone", "Shared geometry import pending for chat row " + rowId, e);
        }
      }
    } finally { cursor.close(); }
    return changed;
  }

  /**
   * Flags one chat row by id so the pending query no longer returns it.
   */
  private static void markApplied(TrackerDatabase database, String rowId) {
    ContentValues values = new ContentValues();
    values.put("geo_applied", 1);
    database.getWritableDatabase().update("chat_messages", values, "id=?", new String[] { rowId });
  }
}
