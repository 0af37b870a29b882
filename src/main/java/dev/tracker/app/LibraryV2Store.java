/*
 * Keeps one account's local copy of a map library in SQLite. It stores server-confirmed entities,
 * a queue of edit operations, per-map flags, per-entry personal settings, imported legacy rows and
 * photo attach jobs. Edits never change stored entities directly. Each edit becomes an operation
 * that enqueue adds to the outbox, and projection replays the queued operations in sequence order
 * over the stored rows, so every read returns the locally intended state. Server results come back
 * through catalog, snapshot, cursor, acknowledged, status and selectionAck. Writers that touch
 * several tables wrap the work in a transaction so an operation and its side rows commit together.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every query and write filters by owner, so one database can hold several accounts side by side;
 * an instance is bound to one owner for its lifetime.
 */
final class LibraryV2Store {
    private final Context app;
    private final SQLiteDatabase db;
    /**
     * Account key written into every row; enqueue and resolve compare it with the signed-in user
     * and refuse to queue edits after an account switch.
     */
    final String owner;

    LibraryV2Store(Context app, SQLiteDatabase db, String owner) {
        // Holds the application context rather than the caller's, so the store does not keep a
        // shorter-lived context alive.
        this.app=app.getApplicationContext(); this.db=db; this.owner=owner;
    }

    /**
     * Every statement uses "if not exists", so this can run on each open without touching existing
     * data.
     */
    static void schema(SQLiteDatabase d) {
        d.execSQL("create table if not exists library_meta(owner text not null,name text not null,value text not null,primary key(owner,name))");
        // The key includes map_id, so the same entity id, for example one source used by two maps,
        // is stored once per map.
        d.execSQL("create table if not exists library_entities(owner text not null,kind text not null,id text not null,map_id text not null,json text not null,primary key(owner,kind,id,map_id))");
        // seq fixes the replay and send order; unique(owner,id) makes each operation id appear at
        // most once per account.
        d.execSQL("create table if not exists library_outbox(seq integer primary key autoincrement,owner text not null,id text not null,map_id text not null,json text not null,state text not null default 'pending',error text not null default '',unique(owner,id))");
        // A new flags row starts unselected, with no local selection change, available, and with
        // an empty change cursor.
        d.execSQL("create table if not exists library_flags(owner text not null,map_id text not null,selected integer not null default 0,selection_dirty integer not null default 0,available integer not null default 1,cursor text not null default '',primary key(owner,map_id))");
        d.execSQL("create table if not exists library_personal(owner text not null,id text not null,visible integer not null default 1,local_photo text not null default '',primary key(owner,id))");
        d.execSQL("create table if not exists library_legacy(owner text not null,kind text not null,id text not null,json text not null,pending integer not null default 0,primary key(owner,kind,id))");
        d.execSQL("create table if not exists library_photo_jobs(owner text not null,id text not null,map_id text not null,entry_id text not null,file text not null,attached integer not null default 0,primary key(owner,id))");
        d.execSQL("create index if not exists library_entities_map on library_entities(owner,map_id,kind)");
        // Serves the per-map outbox scans in sequence order.
        d.execSQL("create index if not exists library_outbox_map on library_outbox(owner,map_id,seq)");
    }

    /**
     * Returns "" when the name has never been set, so callers treat an empty value as unset.
     */
    String meta(String name) {
        try(Cursor c=db.rawQuery("select value from library_meta where owner=? and name=?",new String[]{owner,name})) {
            return c.moveToFirst()?c.getString(0):"";
        }
    }

    /**
     * CONFLICT_REPLACE overwrites an existing value under the same owner and name.
     */
    void meta(String name,String value) {
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("name",name); v.put("value",value);
        db.insertWithOnConflict("library_meta",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only the exact value "2" counts as ready; a missing or different value means the schema
     * marker was never written.
     */
    boolean ready() { return "2".equals(meta("schema")); }
    String client() {
        String v=meta("client");
        // Falls back to the installation id when no client id has been stored.
        return v.isEmpty()?AppInstallation.id(app):v;
    }

    JSONObject row(String kind,String id,String mapId) throws Exception {
        try(Cursor c=db.rawQuery("select json from library_entities where owner=? and kind=? and id=? and map_id=?",
            new String[]{owner,kind,id,mapId})) {
            // Returns null rather than an empty object when the entity is absent.
            return c.moveToFirst()?new JSONObject(c.getString(0)):null;
        }
    }

    void put(String kind,String id,String mapId,JSONObject object) {
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("kind",kind); v.put("id",id);
        v.put("map_id",mapId); v.put("json",object.toString());
        // Replaces the whole stored JSON; no fields are merged with the previous row.
        db.insertWithOnConflict("library_entities",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }

    void legacy(String kind,String id,JSONObject object) {
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("kind",kind); v.put("id",id); v.put("json",object.toString());
        // CONFLICT_IGNORE keeps the first imported copy, so repeating an import never overwrites a
        // legacy row, and pending stays at its default of 0.
        db.insertWithOnConflict("library_legacy",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    }

    boolean hasLegacy(String id) {
        try(Cursor c=db.rawQuery("select 1 from library_legacy where owner=? and kind='object' and id=?",
            new String[]{owner,id})) { return c.moveToFirst(); }
    }

    List<JSONObject> legacyGroups() throws Exception {
        List<JSONObject> out=new ArrayList<>();
        try(Cursor c=db.rawQuery("select id,json from library_legacy where owner=? and kind='group'",
            new String[]{owner})) { while(c.moveToNext()) out.add(new JSONObject(c.getString(1)).put("legacyId",c.getString(0))); }
        return out;
    }

    void photoJob(String mapId,String entryId,String name) throws Exception {
        // Names may use only letters, digits, underscore and hyphen, followed by a jpg, jpeg, png
        // or webp extension. For example, "a_1.jpg" passes, while "a b.jpg" and "../x.png" are
        // rejected before any row is written.
        if(name.isEmpty()||!name.matches("[a-zA-Z0-9_-]+\\.(jpg|jpeg|png|webp)"))
            throw new Exception(AppLanguage.tr(R.string.geo_invalid_photo_name));
        // The job id is derived from owner, entry and file name, so queueing the same photo for
        // the same entry twice yields the same id, and the ignored insert keeps a single job.
        String id=LibraryV2Codec.migrationId(owner,"photo",entryId+":"+name);
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("id",id); v.put("map_id",mapId); v.put("entry_id",entryId); v.put("file",name);
        db.insertWithOnConflict("library_photo_jobs",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    }

    void photoSet(String mapId,String entryId,JSONArray photos) throws Exception {
        // Accepts 1 to 12 photos; anything outside that range throws before the transaction opens.
        if(photos.length()<1||photos.length()>12) throw new Exception(AppLanguage.tr(R.string.geo_select_1_to_12_photos));
        // If any name fails validation, photoJob throws and none of the jobs, the set record or
        // the local photo is kept.
        db.beginTransaction();
        try {
            for(int i=0;i<photos.length();i++) photoJob(mapId,entryId,photos.getString(i));
            // The ordered name list is recorded so attachPhoto can tell when every job of this set
            // has been attached.
            meta("photo-set:"+entryId,photos.toString());
            // The first name becomes the entry's local photo; attachPhoto compares against it to
            // detect whether this set is still the current one.
            photo(entryId,photos.getString(0));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    String photoFile(String id) {
        try(Cursor c=db.rawQuery("select file from library_photo_jobs where owner=? and id=?",
            new String[]{owner,id})) { return c.moveToFirst()?c.getString(0):""; }
    }

    JSONArray pendingPhotos(String id) throws Exception {
        // Returns an empty array when no set was recorded, or when save cleared the record with
        // "".
        String value=meta("photo-set:"+id); return value.isEmpty()?new JSONArray():new JSONArray(value);
    }

    List<JSONObject> photoJobs() throws Exception {
        List<JSONObject> out=new ArrayList<>();
        // Only jobs not yet attached are listed.
        try(Cursor c=db.rawQuery("select id,map_id,entry_id,file from library_photo_jobs where owner=? and attached=0",
            new String[]{owner})) { while(c.moveToNext()) out.add(new JSONObject().put("id",c.getString(0)).put("mapId",c.getString(1)).put("entryId",c.getString(2)).put("file",c.getString(3))); }
        return out;
    }

    /**
     * Handles one job from photoJobs. A job that is already attached commits and returns without
     * doing anything. With a recorded photo set, a photos patch listing every job id of the set is
     * queued only after the last job is attached, and only while the set's first name is still the
     * local photo. Without a set, a patch naming just this job is queued when the job's file is
     * the local photo. Either way the job ends up marked attached, so a job whose photo was
     * replaced is used up without being sent.
     */
    void attachPhoto(JSONObject job) throws Exception {
        db.beginTransaction(); try {
            String map=job.getString("mapId"),entry=job.getString("entryId"),jobId=job.getString("id");
            // Read through projection, so an entry that exists only in queued operations is found
            // too, at the revision it will have after them.
            JSONObject current=projection().get(key("entry",entry,map)); boolean attached;
            // A missing job row counts as already handled.
            try(Cursor flag=db.rawQuery("select attached from library_photo_jobs where owner=? and id=?",new String[]{owner,jobId})) {
                attached=!flag.moveToFirst()||flag.getInt(0)!=0;
            }
            if(attached) { db.setTransactionSuccessful(); return; }
            String local="";
            try(Cursor c=db.rawQuery("select local_photo from library_personal where owner=? and id=?",new String[]{owner,entry})) {
                if(c.moveToFirst()) local=c.getString(0);
            }
            JSONArray names=pendingPhotos(entry), ids=new JSONArray();
            if(names.length()>0) {
                // This job is marked attached before the loop below so that it counts in the
                // all-attached check.
                ContentValues mark=new ContentValues(); mark.put("attached",1); db.update("library_photo_jobs",mark,"owner=? and id=?",new String[]{owner,jobId});
                // The patch is skipped when the entry is gone or deleted, or when the local photo
                // no longer matches the set's first name because another photo replaced it.
                if(current!=null&&!current.optBoolean("deleted")&&names.getString(0).equals(local)) {
                    // The photo set is sent only once every job in it has been attached.
                    boolean all=true;
                    for(int i=0;i<names.length();i++) {
                        // Rebuilds each job id the same way photoJob does, so the photos list
                        // keeps the order the photos were chosen in.
                        String id=LibraryV2Codec.migrationId(owner,"photo",entry+":"+names.getString(i)); ids.put(id);
                        try(Cursor s=db.rawQuery("select attached from library_photo_jobs where owner=? and id=?",new String[]{owner,id})) {
                            if(!s.moveToFirst()||s.getInt(0)!=1) all=false;
                        }
                    }
                    // The base revision comes from the projected entry, which already includes
                    // revisions raised by earlier queued patches.
                    if(all) enqueue(LibraryV2Codec.operation(client(),map,"entry.patch").put("entryId",entry).put("baseRevision",current.getLong("revision"))
                        .put("changes",new JSONObject().put("set",new JSONObject().put("photos",ids))));
                }
            } else if(current!=null&&!current.optBoolean("deleted")&&job.getString("file").equals(local))
                enqueue(LibraryV2Codec.operation(client(),map,"entry.patch").put("entryId",entry).put("baseRevision",current.getLong("revision"))
                    .put("changes",new JSONObject().put("set",new JSONObject().put("photos",new JSONArray().put(jobId)))));
            ContentValues mark=new ContentValues(); mark.put("attached",1); db.update("library_photo_jobs",mark,"owner=? and id=?",new String[]{owner,jobId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    List<JSONObject> rows(String kind,String mapId) throws Exception {
        List<JSONObject> out=new ArrayList<>();
        // A null mapId drops the map filter and returns that kind across all maps.
        try(Cursor c=db.rawQuery("select json from library_entities where owner=? and kind=?"+(mapId==null?"":" and map_id=?"),
            mapId==null?new String[]{owner,kind}:new String[]{owner,kind,mapId})) { while(c.moveToNext()) out.add(new JSONObject(c.getString(0))); }
        return out;
    }

    List<JSONObject> outbox() throws Exception {
        List<JSONObject> out=new ArrayList<>();
        // Ordered by seq, which is the order projection replays the operations and the order they
        // are sent.
        try(Cursor c=db.rawQuery("select json,state,error,seq from library_outbox where owner=? order by seq",
            new String[]{owner})) {
            while(c.moveToNext()) out.add(new JSONObject().put("op",new JSONObject(c.getString(0)))
                .put("state",c.getString(1)).put("error",c.getString(2)).put("seq",c.getLong(3)));
        }
        return out;
    }

    /**
     * Idempotent per operationId. A second call with an equal operation returns without inserting,
     * and a different operation under an existing id throws. A new row starts pending, and a sync
     * pass is requested.
     */
    void enqueue(JSONObject operation) throws Exception {
        // Refuses when the signed-in user is no longer the owner, so an edit made before an
        // account switch is not queued under the wrong account.
        if(!owner.equals(new CloudAccount(app).user()))
            throw new Exception(AppLanguage.tr(R.string.geo_account_changed_edit_not_sent));
        try(Cursor c=db.rawQuery("select json from library_outbox where owner=? and id=?",new String[]{owner,operation.getString("operationId")})) {
            if(c.moveToFirst()) {
                if(!LibraryV2Codec.equal(new JSONObject(c.getString(0)),operation)) throw new Exception(AppLanguage.tr(R.string.geo_another_change_is_using_this_edit_id));
                return;
            }
        }
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("id",operation.getString("operationId"));
        v.put("map_id",operation.getString("mapId")); v.put("json",operation.toString()); v.put("state","pending"); v.put("error","");
        db.insertWithOnConflict("library_outbox",null,v,SQLiteDatabase.CONFLICT_IGNORE);
        CloudSynchronizer.request();
    }

    void status(String id,String state,String error) {
        ContentValues v=new ContentValues(); v.put("state",state); v.put("error",error);
        db.update("library_outbox",v,"owner=? and id=?",new String[]{owner,id});
    }

    /**
     * A map.remove marks the stored map deleted, flags the map unavailable, which turns that map's
     * remaining pending edits into conflicts, and deletes the operation itself. Any other
     * operation stays in the outbox as acknowledged, and projection keeps replaying it until a
     * snapshot lists it as completed.
     */
    void acknowledged(JSONObject operation) throws Exception {
        db.beginTransaction(); try {
            String id=operation.getString("operationId"), map=operation.getString("mapId");
            if("map.remove".equals(operation.optString("type"))) {
                JSONObject current=row("map",map,map); if(current!=null) put("map",map,map,current.put("deleted",true));
                unavailable(map); discard(id);
            }
            else status(id,"acknowledged","");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    void discard(String id) { db.delete("library_outbox","owner=? and id=?",new String[]{owner,id}); }

    /**
     * A null replacement drops the operation. Otherwise the conflicted row is rewritten in place
     * with the new id and JSON, keeping its seq so its replay position stays the same.
     */
    void resolve(String id,JSONObject replacement) throws Exception {
        if(!owner.equals(new CloudAccount(app).user())) throw new Exception(AppLanguage.tr(R.string.geo_account_changed));
        db.beginTransaction(); try {
            if(replacement==null) discard(id);
            else {
                ContentValues v=new ContentValues(); v.put("id",replacement.getString("operationId"));
                v.put("json",replacement.toString()); v.put("state","pending"); v.put("error","");
                // Matches only rows still in conflict; if none matches, for example because the
                // same conflict was already resolved, it throws and the transaction rolls back.
                if(db.update("library_outbox",v,"owner=? and id=? and state='conflict'",new String[]{owner,id})!=1)
                    throw new Exception(AppLanguage.tr(R.string.geo_conflict_already_resolved_refresh_the_list));
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Requested after the transaction ends, so the sync pass sees the committed outbox.
        CloudSynchronizer.request();
    }

    int conflicts() {
        try(Cursor c=db.rawQuery("select count(*) from library_outbox where owner=? and state='conflict'",new String[]{owner})) {
            c.moveToFirst(); return c.getInt(0);
        }
    }

    /**
     * Creates a default flags row when none exists, so the update statements that follow always
     * have a row to change.
     */
    private void ensureFlags(String mapId) {
        ContentValues v=new ContentValues(); v.put("owner",owner); v.put("map_id",mapId);
        db.insertWithOnConflict("library_flags",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    }

    boolean selected(String mapId) {
        try(Cursor c=db.rawQuery("select selected from library_flags where owner=? and map_id=?",new String[]{owner,mapId})) {
            return c.moveToFirst()&&c.getInt(0)==1;
        }
    }
    boolean available(String mapId) {
        try(Cursor c=db.rawQuery("select available from library_flags where owner=? and map_id=?",new String[]{owner,mapId})) {
            // A map without a flags row counts as available.
            return !c.moveToFirst()||c.getInt(0)==1;
        }
    }
    String cursor(String mapId) {
        try(Cursor c=db.rawQuery("select cursor from library_flags where owner=? and map_id=?",new String[]{owner,mapId})) {
            return c.moveToFirst()?c.getString(0):"";
        }
    }
    void select(String mapId,boolean selected) {
        // selection_dirty keeps catalog from overwriting the user's choice until selectionAck
        // confirms it.
        ensureFlags(mapId); ContentValues v=new ContentValues(); v.put("selected",selected?1:0); v.put("selection_dirty",1);
        db.update("library_flags",v,"owner=? and map_id=?",new String[]{owner,mapId}); CloudSynchronizer.request();
    }
    List<JSONObject> selections() throws Exception {
        List<JSONObject> out=new ArrayList<>();
        try(Cursor c=db.rawQuery("select map_id,selected from library_flags where owner=? and selection_dirty=1",new String[]{owner})) {
            while(c.moveToNext()) out.add(new JSONObject().put("mapId",c.getString(0)).put("selected",c.getInt(1)==1));
        }
        return out;
    }
    /**
     * Clears the dirty mark only while the stored value still equals the acknowledged one. For
     * example, if true was sent and the user then switched to false, the update matches no row and
     * false is still sent later.
     */
    void selectionAck(String mapId,boolean selected) {
        ContentValues v=new ContentValues(); v.put("selection_dirty",0);
        db.update("library_flags",v,"owner=? and map_id=? and selected=?",new String[]{owner,mapId,selected?"1":"0"});
    }
    /**
     * Every pending operation of the map becomes a conflict, except an entity.restore of the map
     * itself, which stays pending so it can still bring the map back. Operations that are already
     * acknowledged or in conflict are left alone.
     */
    void unavailable(String mapId) throws Exception {
        ensureFlags(mapId); ContentValues v=new ContentValues(); v.put("available",0);
        db.update("library_flags",v,"owner=? and map_id=?",new String[]{owner,mapId});
        for(JSONObject item:outbox()) {
            JSONObject op=item.getJSONObject("op");
            if(mapId.equals(op.optString("mapId"))&&"pending".equals(item.optString("state"))
                &&(!"entity.restore".equals(op.optString("type"))||!"map".equals(op.optString("entity"))))
                status(op.getString("operationId"),"conflict",AppLanguage.tr(R.string.geo_map_unavailable_local_edits_are_saved_you_can_create));
        }
    }
    /**
     * Each map in the server catalog is stored and marked available; its selected flag is copied
     * only when no local selection change is waiting.
     */
    void catalog(JSONArray catalog) throws Exception {
        db.beginTransaction(); try {
            java.util.Set<String> ids=new java.util.HashSet<>();
            for(int i=0;i<catalog.length();i++) {
                JSONObject map=catalog.getJSONObject(i); String id=map.getString("id"); ids.add(id);
                put("map",id,id,map); ensureFlags(id); ContentValues available=new ContentValues(); available.put("available",1);
                db.update("library_flags",available,"owner=? and map_id=?",new String[]{owner,id});
                ContentValues selected=new ContentValues(); selected.put("selected",map.optBoolean("selected")?1:0);
                db.update("library_flags",selected,"owner=? and map_id=? and selection_dirty=0",new String[]{owner,id});
            }
            // A local map missing from the catalog becomes unavailable, unless an unacknowledged
            // map.create shows that the map has not reached the server yet.
            for(JSONObject local:rows("map",null)) if(!ids.contains(local.optString("id"))&&!hasCreate(local.optString("id")))
                unavailable(local.optString("id"));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Acknowledged creates do not count, because the server already knows those maps and a catalog
     * without them means the map is really gone.
     */
    boolean hasCreate(String mapId) throws Exception {
        for(JSONObject entry:outbox()) if(mapId.equals(entry.getJSONObject("op").optString("mapId"))
            &&"map.create".equals(entry.getJSONObject("op").optString("type"))&&!"acknowledged".equals(entry.optString("state"))) return true;
        return false;
    }

    /**
     * Replaces all stored content of one map with the pages. Entries and sources come from every
     * page, while map, theme, view and the change cursor come from the first page. Operations
     * named in completed are dropped, because the snapshot already contains their effect.
     */
    void snapshot(String mapId,List<JSONObject> pages,java.util.Set<String> completed) throws Exception {
        // Throws before anything is deleted, so an empty download leaves the old copy intact.
        if(pages.isEmpty()) throw new Exception(AppLanguage.tr(R.string.geo_empty_map_snapshot));
        db.beginTransaction(); try {
            // Theme and view are deleted here and come back only when the first page has them; the
            // map row is overwritten on the next line.
            db.delete("library_entities","owner=? and map_id=? and kind<>'map'",new String[]{owner,mapId});
            JSONObject first=pages.get(0); put("map",mapId,mapId,first.getJSONObject("map"));
            if(first.optJSONObject("theme")!=null) put("theme",mapId,mapId,first.getJSONObject("theme"));
            if(first.optJSONObject("view")!=null) put("view",mapId,mapId,first.getJSONObject("view"));
            for(JSONObject page:pages) for(String kind:new String[]{"entry","source"}) {
                JSONArray list=page.getJSONArray(kind.equals("entry")?"entries":"sources");
                for(int i=0;i<list.length();i++) { JSONObject item=list.getJSONObject(i); put(kind,item.getString("id"),mapId,item); }
            }
            ensureFlags(mapId); ContentValues v=new ContentValues(); v.put("cursor",first.getString("changesCursor")); v.put("available",1);
            db.update("library_flags",v,"owner=? and map_id=?",new String[]{owner,mapId});
            // Only acknowledged operations are removed; ones still pending or in conflict stay and
            // keep being replayed.
            for(String id:completed) db.delete("library_outbox","owner=? and id=? and state='acknowledged'",new String[]{owner,id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    void cursor(String mapId,String value) {
        // Changes only an existing flags row; no row is created here.
        ContentValues v=new ContentValues(); v.put("cursor",value); db.update("library_flags",v,"owner=? and map_id=?",new String[]{owner,mapId});
    }
    void visible(String entryId,boolean visible) { personal(entryId,visible,null); }
    void photo(String entryId,String localPhoto) { personal(entryId,null,localPhoto); }
    /**
     * Seeds a row with its defaults, then overwrites only the fields passed as non-null, so
     * setting visibility keeps the photo and setting the photo keeps the visibility.
     */
    private void personal(String id,Boolean visible,String localPhoto) {
        ContentValues seed=new ContentValues(); seed.put("owner",owner); seed.put("id",id);
        db.insertWithOnConflict("library_personal",null,seed,SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues v=new ContentValues();
        if(visible!=null) v.put("visible",visible?1:0);
        if(localPhoto!=null) v.put("local_photo",localPhoto);
        db.update("library_personal",v,"owner=? and id=?",new String[]{owner,id});
    }
    JSONObject stamp(JSONObject data) throws Exception {
        // Gives locally created data the fields of a new entity: revision 1, not deleted, and both
        // timestamps set to now.
        return LibraryV2Codec.copy(data).put("revision",1).put("deleted",false)
            .put("createdAt",GeoLibrary.now()).put("updatedAt",GeoLibrary.now());
    }
    /**
     * Applies a change set in place. Keys under set are copied when they differ. Keys under unset
     * go back to "" for comment, description and originLabel, to an empty array for photos, and to
     * JSON null otherwise. The revision rises by one only when something actually changed; for
     * example, revision 3 with one real change becomes 4, and a patch that changes nothing leaves
     * 3.
     */
    private static void patch(JSONObject target,JSONObject changes) throws Exception {
        boolean changed=false; JSONObject set=changes.optJSONObject("set");
        if(set!=null) for(java.util.Iterator<String> it=set.keys();it.hasNext();) {
            String key=it.next();
            if(!LibraryV2Codec.equal(target.opt(key),set.get(key))) { target.put(key,set.get(key)); changed=true; }
        }
        JSONArray unset=changes.optJSONArray("unset");
        if(unset!=null) for(int i=0;i<unset.length();i++) {
            String key=unset.getString(i);
            Object replacement=key.equals("comment")||key.equals("description")||key.equals("originLabel")?""
                :key.equals("photos")?new JSONArray():JSONObject.NULL;
            if(!LibraryV2Codec.equal(target.opt(key),replacement)) { target.put(key,replacement); changed=true; }
        }
        if(changed) target.put("revision",target.optInt("revision",1)+1);
    }
    /**
     * For example, key("entry","e1","m1") gives "entry:m1:e1"; the kind comes first so a "source:"
     * prefix selects every source.
     */
    private static String key(String kind,String id,String mapId) { return kind+":"+mapId+":"+id; }
    Map<String,JSONObject> projection() throws Exception { return projection(false); }
    // Stored entities with the queued outbox operations replayed on top.
    private Map<String,JSONObject> projection(boolean mapPlaneOnly) throws Exception {
        // With mapPlaneOnly, both the rows loaded and the operations replayed are limited to map,
        // theme and view.
        Map<String,JSONObject> base=new LinkedHashMap<>();
        try(Cursor c=db.rawQuery("select kind,id,map_id,json from library_entities where owner=?"+(mapPlaneOnly?" and kind in ('map','theme','view')":""),
            new String[]{owner})) {
            while(c.moveToNext()) base.put(key(c.getString(0),c.getString(1),c.getString(2)),new JSONObject(c.getString(3)));
        }
        // Every copy of a shared source takes the highest revision seen.
        Map<String,JSONObject> winners=new HashMap<>();
        // Copies of a source are grouped by ownerId and id across maps. For example, a source at
        // revision 3 in map A and revision 5 in map B both show the revision 5 content. On a tie,
        // the first copy read wins.
        for(Map.Entry<String,JSONObject> row:base.entrySet()) if(row.getKey().startsWith("source:")) {
            JSONObject source=row.getValue(); String sourceKey=source.optString("ownerId")+":"+source.optString("id");
            JSONObject old=winners.get(sourceKey); if(old==null||old.optLong("revision")<source.optLong("revision")) winners.put(sourceKey,source);
        }
        for(Map.Entry<String,JSONObject> row:base.entrySet()) if(row.getKey().startsWith("source:")) {
            JSONObject source=row.getValue(), winner=winners.get(source.optString("ownerId")+":"+source.optString("id"));
            // The winner is copied so each map keeps its own editable flag and can be patched
            // separately.
            if(winner!=source) row.setValue(LibraryV2Codec.copy(winner).put("editable",source.optBoolean("editable",true)));
        }
        // Replays in seq order, so each operation sees the effects of the ones queued before it,
        // including those in other maps.
        for(JSONObject item:outbox()) {
            JSONObject op=item.getJSONObject("op"); String type=op.getString("type"), mapId=op.getString("mapId"),
                entryId=op.optString("entryId"), sourceId=op.optString("sourceId");
            if(mapPlaneOnly&&!type.startsWith("map.")&&!type.startsWith("theme.")&&!type.startsWith("view.")) continue;
            JSONObject map=base.get(key("map",mapId,mapId));
            // Only while the server copy of the map is absent; a new map gets an empty theme and,
            // when the operation carries one, a view.
            if(type.equals("map.create")&&map==null) {
                map=stamp(op.getJSONObject("data")).put("id",mapId).put("ownerId",owner).put("role","owner");
                base.put(key("map",mapId,mapId),map);
                base.put(key("theme",mapId,mapId),stamp(LibraryV2Codec.emptyTheme()).put("mapId",mapId));
                if(op.optJSONObject("view")!=null) base.put(key("view",mapId,mapId),stamp(op.getJSONObject("view")).put("mapId",mapId));
            }
            // Operations on a map that is neither stored nor created by an earlier operation are
            // skipped.
            if(map==null) continue;
            // Builds a private source owned by the map owner plus an entry pointing to it; once
            // the server's copy of the entry is stored, the operation adds nothing.
            if(type.equals("object.create")&&!base.containsKey(key("entry",entryId,mapId))) {
                base.put(key("source",sourceId,mapId),stamp(op.getJSONObject("source")).put("id",sourceId)
                    .put("ownerId",map.optString("ownerId",owner)).put("sharedSource",false).put("editable",true));
                base.put(key("entry",entryId,mapId),stamp(op.getJSONObject("entry")).put("id",entryId).put("mapId",mapId)
                    .put("sourceId",sourceId).put("sourceOwnerId",map.optString("ownerId",owner)));
            }
            if((type.equals("entry.link")||type.equals("object.copy"))&&!base.containsKey(key("entry",entryId,mapId))) {
                // The origin is looked up in the projection built so far, so an entry still queued
                // for creation in another map can be linked or copied.
                String fromMap=op.getString("fromMapId"); JSONObject fromEntry=base.get(key("entry",op.getString("fromEntryId"),fromMap));
                JSONObject fromSource=fromEntry==null?null:base.get(key("source",fromEntry.getString("sourceId"),fromMap));
                // Nothing is added when the origin entry is missing, deleted, or has no source in
                // its map.
                if(fromSource!=null&&!fromEntry.optBoolean("deleted")) {
                    JSONObject entryBase,source;
                    // A link reuses the origin source's id. Every unshared copy of it is marked
                    // shared with its revision raised by one, and the target map gets a copy that
                    // is editable only when the owner also owns the target map.
                    if(type.equals("entry.link")) {
                        sourceId=fromSource.getString("id"); entryBase=op.getJSONObject("entry");
                        for(Map.Entry<String,JSONObject> shared:base.entrySet()) if(shared.getKey().startsWith("source:")
                            &&sourceId.equals(shared.getValue().optString("id"))&&!shared.getValue().optBoolean("sharedSource"))
                            shared.getValue().put("sharedSource",true).put("revision",shared.getValue().optLong("revision",1)+1);
                        source=LibraryV2Codec.copy(fromSource).put("editable",owner.equals(map.optString("ownerId")));
                        base.put(key("source",sourceId,mapId),source);
                    } else {
                        // A copy keeps the entry fields but clears value and indicatorId, and gets
                        // a new private source under the operation's sourceId.
                        entryBase=LibraryV2Codec.fields(fromEntry,LibraryV2Codec.ENTRY_FIELDS).put("value",JSONObject.NULL).put("indicatorId",JSONObject.NULL);
                        base.put(key("source",sourceId,mapId),stamp(LibraryV2Codec.fields(fromSource,LibraryV2Codec.SOURCE_FIELDS)).put("id",sourceId)
                            .put("ownerId",map.optString("ownerId",owner)).put("sharedSource",false).put("editable",true));
                    }
                    base.put(key("entry",entryId,mapId),stamp(entryBase).put("id",entryId).put("mapId",mapId).put("sourceId",sourceId)
                        .put("sourceOwnerId",map.optString("ownerId",owner)));
                }
            }
            // Gives the entry a new private source copied from its current one. When the entry
            // already points at the operation's sourceId, nothing changes, so replaying the detach
            // again has no effect.
            if(type.equals("entry.detach")) {
                JSONObject entry=base.get(key("entry",entryId,mapId)); JSONObject source=entry==null?null:base.get(key("source",entry.getString("sourceId"),mapId));
                if(source!=null&&!sourceId.equals(entry.optString("sourceId"))) {
                    base.put(key("source",sourceId,mapId),stamp(LibraryV2Codec.fields(source,LibraryV2Codec.SOURCE_FIELDS)).put("id",sourceId)
                        .put("ownerId",map.optString("ownerId",owner)).put("sharedSource",false).put("editable",true));
                    entry.put("sourceId",sourceId).put("revision",entry.optLong("revision",1)+1);
                }
            }
            if(type.equals("map.patch")) patch(map,op.getJSONObject("changes"));
            if(type.equals("map.remove")) map.put("deleted",true);
            if(type.equals("entry.patch")||type.equals("entry.remove")) {
                JSONObject entry=base.get(key("entry",entryId,mapId));
                if(entry!=null) { if(type.equals("entry.remove")) entry.put("deleted",true); else patch(entry,op.getJSONObject("changes")); }
            }
            // A source patch reaches every copy with that id whose owner is the map's owner,
            // including copies in other maps.
            if(type.equals("source.patch")) for(Map.Entry<String,JSONObject> shared:base.entrySet()) if(shared.getKey().startsWith("source:")
                &&sourceId.equals(shared.getValue().optString("id"))&&map.optString("ownerId",owner).equals(shared.getValue().optString("ownerId",owner)))
                patch(shared.getValue(),op.getJSONObject("changes"));
            if(type.equals("theme.patch")) { JSONObject theme=base.get(key("theme",mapId,mapId)); if(theme!=null) patch(theme,op.getJSONObject("changes")); }
            // The view is replaced rather than patched, at revision baseRevision+1.
            if(type.equals("view.set")) base.put(key("view",mapId,mapId),stamp(op.getJSONObject("data")).put("mapId",mapId).put("revision",op.optInt("baseRevision")+1));
        }
        return base;
    }
    List<JSONObject> maps() throws Exception {
        List<JSONObject> out=new ArrayList<>();
        // Hides deleted maps and maps flagged unavailable; each map is annotated with _selected
        // for display.
        for(Map.Entry<String,JSONObject> item:projection(true).entrySet()) if(item.getKey().startsWith("map:")&&!item.getValue().optBoolean("deleted")) {
            JSONObject map=item.getValue();
            if(!available(map.optString("id"))) continue;
            map.put("_selected",selected(map.optString("id"))); out.add(map);
        }
        return out;
    }
    void ensureWritableMap() throws Exception {
        // The check and the creation share one transaction, so the default map is queued only when
        // no visible map exists.
        db.beginTransaction(); try {
            if(maps().isEmpty()) { String id=LibraryV2Codec.id();
                // The new map starts unselected.
                saveMap(new JSONObject().put("id",id).put("name","Моя карта")); select(id,false); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * A link or copy is held back while any earlier operation on its origin map is unacknowledged,
     * because the origin entry may not exist on the server yet. Compare seq: only earlier
     * operations count.
     */
    boolean waitingForSource(JSONObject item) throws Exception {
        JSONObject op=item.getJSONObject("op"); String type=op.optString("type");
        if(!type.equals("entry.link")&&!type.equals("object.copy")) return false;
        for(JSONObject other:outbox()) if(other.getLong("seq")<item.getLong("seq")&&op.getString("fromMapId").equals(other.getJSONObject("op").getString("mapId"))
            &&!"acknowledged".equals(other.getString("state"))) return true;
        return false;
    }
    /**
     * Saves a conflicted object as a new entry in a map the user owns and drops the conflicted
     * operation; returns the new entry id.
     */
    String recoverObject(JSONObject object,String targetMapId,String operationId) throws Exception {
        JSONObject target=map(targetMapId);
        if(target==null||!available(targetMapId)||!owner.equals(target.optString("ownerId")))
            throw new Exception(AppLanguage.tr(R.string.geo_select_an_accessible_map_you_own));
        JSONObject oldMap=map(object.getString("groupId"));
        JSONObject copy=LibraryV2Codec.copy(object);
        // Removes the internal fields, including _library, so save below takes the object.create
        // path.
        String entryId=LibraryV2Codec.id(); for(String key:new String[]{"_library","_baseEntry","_baseSource","_archiveSource",
            "_archiveEntry","_dirty","_displayName","_theme","localPhoto"}) copy.remove(key);
        copy.put("id",entryId).put("groupId",targetMapId).put("deleted",false).put("revision",0)
            .put("value",JSONObject.NULL).put("indicatorId",JSONObject.NULL);
        String local=object.optString("localPhoto");
        // The local photo is kept only when the old map was the user's own; otherwise the photo
        // list is cleared.
        if(oldMap!=null&&owner.equals(oldMap.optString("ownerId"))) { if(!local.isEmpty()) copy.put("localPhoto",local); }
        else copy.put("photos",new JSONArray());
        db.beginTransaction(); try {
            // Checked inside the transaction, so a conflict handled in the meantime throws before
            // anything is saved.
            try(Cursor c=db.rawQuery("select 1 from library_outbox where owner=? and id=? and state='conflict'",new String[]{owner,operationId})) {
                if(!c.moveToFirst()) throw new Exception(AppLanguage.tr(R.string.geo_edit_already_handled_refresh_the_list));
            }
            save(copy); discard(operationId); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return entryId;
    }
    JSONObject theme(String mapId) throws Exception {
        // Falls back to an empty theme when neither the store nor the outbox has one.
        JSONObject theme=projection(true).get(key("theme",mapId,mapId)); return theme==null?LibraryV2Codec.emptyTheme():theme;
    }
    JSONObject map(String id) throws Exception { return projection(true).get(key("map",id,id)); }
    JSONObject view(String mapId) throws Exception { return projection(true).get(key("view",mapId,mapId)); }
    /**
     * Only the map owner may set the initial view. The base revision is 0 when no view exists yet.
     * The center is written as longitude then latitude, and the zoom goes through
     * OnlineBasemap.sharedZoom and is then raised to at least 0.
     */
    void saveView(String mapId,double latitude,double longitude,double zoom) throws Exception {
        if(!CloudActivity.validCenter(latitude,longitude)||!Double.isFinite(zoom)||zoom<0)
            throw new Exception(AppLanguage.tr(R.string.geo_invalid_initial_view));
        JSONObject map=map(mapId); if(map==null||!owner.equals(map.optString("ownerId")))
            throw new Exception(AppLanguage.tr(R.string.geo_only_the_map_owner_can_set_the_initial_view));
        JSONObject current=view(mapId);
        enqueue(LibraryV2Codec.operation(client(),mapId,"view.set").put("baseRevision",current==null?0:current.optLong("revision"))
            .put("data",new JSONObject().put("center",new JSONArray().put(longitude).put(latitude))
                .put("zoom",Math.max(0.0,OnlineBasemap.sharedZoom(app,zoom)))));
    }
    /**
     * Accepts only the five listed kinds, with version and base revision of at least 1. A map
     * restore also selects the map so it shows up again.
     */
    void restore(String mapId,String entity,String entityId,long version,long baseRevision) throws Exception {
        java.util.List<String> restorable=java.util.Arrays.asList("map","entry","source","theme","view");
        if(!restorable.contains(entity)||version<1||baseRevision<1)
            throw new Exception(AppLanguage.tr(R.string.geo_invalid_version_to_restore));
        JSONObject operation=LibraryV2Codec.operation(client(),mapId,"entity.restore").put("entity",entity)
            .put("entityId",entityId).put("version",version).put("baseRevision",baseRevision);
        // A source restore carries the first non-deleted entry of the map that uses that source.
        if(entity.equals("source")) for(JSONObject entry:rows("entry",mapId)) if(entityId.equals(entry.optString("sourceId"))&&!entry.optBoolean("deleted")) {
            operation.put("entryId",entry.getString("id")); break;
        }
        db.beginTransaction(); try { enqueue(operation); if(entity.equals("map")) select(mapId,true); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }
    /**
     * Queues a link or a copy of an entry into another map and returns the new entry's id. A link
     * is allowed only between two different maps that the user owns, while a copy needs only both
     * maps to exist and be available. The entry's local photo is carried over to the new entry.
     */
    String reuse(JSONObject entry,String targetMapId,boolean link) throws Exception {
        JSONObject library=entry.getJSONObject("_library"), from=map(library.getString("mapId")),to=map(targetMapId);
        if(from==null||to==null||to.optBoolean("deleted")||!available(library.getString("mapId"))||!available(targetMapId))
            throw new Exception(AppLanguage.tr(R.string.geo_map_unavailable_refresh_the_list));
        if(link&&(library.getString("mapId").equals(targetMapId)||!owner.equals(from.optString("ownerId"))||!owner.equals(to.optString("ownerId"))))
            throw new Exception(AppLanguage.tr(R.string.geo_you_can_only_share_geometry_between_different_maps_you));
        String entryId=LibraryV2Codec.id();
        JSONObject operation=LibraryV2Codec.operation(client(),targetMapId,link?"entry.link":"object.copy")
            .put("fromMapId",library.getString("mapId")).put("fromEntryId",entry.getString("id")).put("entryId",entryId)
            .put("sourceRevision",library.getLong("sourceRevision"));
        if(link) operation.put("entry",LibraryV2Codec.entry(entry,entry.getJSONObject("_baseEntry"))
            .put("value",JSONObject.NULL).put("indicatorId",JSONObject.NULL));
        else operation.put("sourceId",LibraryV2Codec.id()).put("entryRevision",library.getLong("entryRevision"));
        db.beginTransaction(); try {
            enqueue(operation); String local=entry.optString("localPhoto");
            if(!local.isEmpty()) photo(entryId,local); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return entryId;
    }
    /**
     * Queues a detach that gives the entry a new private source; it is refused once the entry's
     * map is unavailable.
     */
    void detach(JSONObject entry) throws Exception {
        JSONObject library=entry.getJSONObject("_library");
        if(!available(library.getString("mapId")))
            throw new Exception(AppLanguage.tr(R.string.geo_map_access_revoked));
        enqueue(LibraryV2Codec.operation(client(),library.getString("mapId"),"entry.detach").put("entryId",entry.getString("id"))
            .put("sourceId",LibraryV2Codec.id()).put("baseRevision",library.getLong("entryRevision"))
            .put("sourceRevision",library.getLong("sourceRevision")));
    }
    List<JSONObject> objects() throws Exception { return objects(false); }
    /**
     * Builds display objects from the projection. An entry is dropped when its map or source is
     * missing. Unless includePinnedDeleted is set, entries that are deleted, or whose map is
     * deleted or unavailable, are dropped too. Each object carries its base entry and source
     * fields, which save later diffs against.
     */
    List<JSONObject> objects(boolean includePinnedDeleted) throws Exception {
        Map<String,JSONObject> projected=projection(); List<JSONObject> out=new ArrayList<>();
        java.util.Set<String> dirty=new java.util.HashSet<>();
        // An entry counts as dirty while any outbox operation names it, whatever that operation's
        // state.
        for(JSONObject item:outbox()) { JSONObject operation=item.getJSONObject("op"); if(operation.has("entryId")) dirty.add(operation.getString("entryId")); }
        java.util.Set<String> unavailable=new java.util.HashSet<>(), hidden=new java.util.HashSet<>();
        Map<String,String> localPhotos=new HashMap<>();
        try(Cursor c=db.rawQuery("select map_id from library_flags where owner=? and available=0",new String[]{owner})) {
            while(c.moveToNext()) unavailable.add(c.getString(0));
        }
        try(Cursor c=db.rawQuery("select id,visible,local_photo from library_personal where owner=?",new String[]{owner})) {
            while(c.moveToNext()) {
                String id=c.getString(0); if(c.getInt(1)==0) hidden.add(id);
                if(!c.isNull(2)) localPhotos.put(id,c.getString(2));
            }
        }
        for(Map.Entry<String,JSONObject> item:projected.entrySet()) if(item.getKey().startsWith("entry:")) {
            JSONObject entry=item.getValue(); String mapId=entry.getString("mapId"), id=entry.getString("id");
            JSONObject map=projected.get(key("map",mapId,mapId)); if(map==null) continue;
            if(!includePinnedDeleted&&(map.optBoolean("deleted")||entry.optBoolean("deleted")||unavailable.contains(mapId))) continue;
            JSONObject source=projected.get(key("source",entry.getString("sourceId"),mapId));
            if(source==null) continue;
            JSONObject object=LibraryV2Codec.object(entry,source,owner,!hidden.contains(id))
                .put("_dirty",dirty.contains(id)).put("_baseEntry",LibraryV2Codec.fields(entry,LibraryV2Codec.ENTRY_FIELDS))
                .put("_baseSource",LibraryV2Codec.fields(source,LibraryV2Codec.SOURCE_FIELDS));
            String local=localPhotos.containsKey(id)?localPhotos.get(id):"";
            if(!local.isEmpty()) object.put("localPhoto",local); out.add(object);
        }
        // Sorted by updatedAt compared as strings, newest first.
        Collections.sort(out,(a,b)->b.optString("updatedAt").compareTo(a.optString("updatedAt"))); return out;
    }
    /**
     * Turns an edited object into operations. A deleted object queues entry.remove only when it
     * already has a library record; a local-only object queues nothing. A new object queues
     * object.create. An existing one queues a source patch and an entry patch, each only when its
     * diff is non-empty. A changed local photo starts a single-photo job.
     */
    void save(JSONObject object) throws Exception {
        if(object.has("_owner")&&!owner.equals(object.optString("_owner")))
            throw new Exception(AppLanguage.tr(R.string.geo_account_changed_reopen_the_object));
        // Without a groupId, the object goes to the active map.
        String mapId=object.optString("groupId",GeoLibrary.active(app)); String id=object.getString("id");
        JSONObject library=object.optJSONObject("_library"),baseEntry=object.optJSONObject("_baseEntry"),baseSource=object.optJSONObject("_baseSource");
        // An object without a library record must not collide with an entry that already exists in
        // the projection.
        if(library==null&&projection().containsKey(key("entry",id,mapId)))
            throw new Exception(AppLanguage.tr(R.string.geo_object_already_exists_reopen_it));
        if(library!=null&&!mapId.equals(library.optString("mapId",mapId)))
            throw new Exception(AppLanguage.tr(R.string.geo_create_an_independent_copy_or_link_the_geometry_for));
        if(!available(mapId)) throw new Exception(AppLanguage.tr(R.string.geo_map_access_revoked_save_an_independent_copy));
        db.beginTransaction(); try {
            if(object.optBoolean("deleted")) { if(library!=null) enqueue(LibraryV2Codec.operation(client(),mapId,"entry.remove")
                .put("entryId",id).put("baseRevision",library.getInt("entryRevision"))); }
            else if(library==null) enqueue(LibraryV2Codec.operation(client(),mapId,"object.create").put("entryId",id)
                .put("sourceId",LibraryV2Codec.id()).put("source",LibraryV2Codec.source(object)).put("entry",LibraryV2Codec.entry(object,null)));
            else {
                if(baseEntry==null||baseSource==null) throw new Exception(AppLanguage.tr(R.string.geo_reopen_the_object_before_editing));
                // canonicalName is pinned to its base value, so it never appears in the diff.
                JSONObject changes=LibraryV2Codec.changes(baseSource,LibraryV2Codec.source(object)
                    .put("canonicalName",baseSource.getString("canonicalName")),LibraryV2Codec.SOURCE_FIELDS);
                if(changes.length()>0) {
                    // Shared geometry can only be changed while the library record still allows
                    // source edits.
                    if(!library.optBoolean("sourceEditable",true))
                        throw new Exception(AppLanguage.tr(R.string.geo_the_map_owner_locked_the_shared_geometry));
                    enqueue(LibraryV2Codec.operation(client(),mapId,"source.patch").put("entryId",id)
                        .put("sourceId",library.getString("sourceId")).put("baseRevision",library.getInt("sourceRevision"))
                        .put("changes",new JSONObject().put("set",changes)));
                }
                changes=LibraryV2Codec.changes(baseEntry,LibraryV2Codec.entry(object,baseEntry),LibraryV2Codec.ENTRY_FIELDS);
                if(changes.length()>0) enqueue(LibraryV2Codec.operation(client(),mapId,"entry.patch").put("entryId",id)
                    .put("baseRevision",library.getInt("entryRevision")).put("changes",new JSONObject().put("set",changes)));
            }
            if(object.has("localPhoto")) {
                String local=object.optString("localPhoto"),oldLocal="";
                try(Cursor c=db.rawQuery("select local_photo from library_personal where owner=? and id=?",new String[]{owner,id})) {
                    if(c.moveToFirst()) oldLocal=c.getString(0);
                }
                // A new non-empty photo on a live object clears any recorded photo set and queues
                // a single job, so attachPhoto sends just this photo.
                if(!local.isEmpty()&&!local.equals(oldLocal)&&!object.optBoolean("deleted")) {
                    meta("photo-set:"+id,""); photoJob(mapId,id,local);
                }
                // The local photo is recorded even when it is empty or unchanged.
                photo(id,local);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Creates the map when it is not yet known. With deleted set, it removes the map, which
     * requires another visible map the user owns to exist first. Otherwise it patches only name
     * and description. Each base revision prefers the revision passed in the change over the
     * projected one.
     */
    void saveMap(JSONObject change) throws Exception {
        String id=change.getString("id"); JSONObject old=projection(true).get(key("map",id,id));
        if(old!=null&&!owner.equals(old.optString("ownerId",owner)))
            throw new Exception(AppLanguage.tr(R.string.geo_only_the_owner_can_rename_or_delete_the_map));
        // A new map starts unselected.
        if(old==null) { enqueue(LibraryV2Codec.operation(client(),id,"map.create").put("data",new JSONObject()
            .put("name",change.getString("name")).put("description",change.optString("description")))); select(id,false); }
        else if(change.optBoolean("deleted")) {
            boolean hasOther=false; for(JSONObject item:maps()) if(!id.equals(item.optString("id"))&&owner.equals(item.optString("ownerId",owner))) hasOther=true;
            if(!hasOther) throw new Exception(AppLanguage.tr(R.string.geo_create_another_map_you_own_first));
            enqueue(LibraryV2Codec.operation(client(),id,"map.remove").put("baseRevision",change.optInt("revision",old.getInt("revision"))));
        } else {
            JSONObject changes=LibraryV2Codec.changes(old,change,new String[]{"name","description"});
            if(changes.length()>0) enqueue(LibraryV2Codec.operation(client(),id,"map.patch").put("baseRevision",change.optInt("revision",old.getInt("revision")))
                .put("changes",new JSONObject().put("set",changes)));
        }
    }
}
