/*
 * Stores a per-account geodata library of maps (the groups table) and geo objects as JSON rows in
 * SQLite, and keeps them in step with a cloud copy. Most reads and writes first ask a
 * LibraryV2Store whether the account uses the newer store and delegate to it if so; otherwise they
 * use the legacy tables, where a row with an empty owner is shared until some account writes a row
 * with the same id. A local edit sets dirty=1 and a fresh mutation token; the sync code then calls
 * acknowledge, receive or preserveConflict (or the group versions) to settle each pushed or pulled
 * item. Per-account UI state such as the active map, map visibility and geometry locks lives in
 * the "cloud" SharedPreferences, under keys that include the account id.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeoLibrary extends SQLiteOpenHelper {
    /**
     * Selects the caller's own groups plus unowned ones. It drops the unowned 'default' group,
     * because each account gets its own, and any unowned group whose id already has a row under
     * some non-empty owner. The single ? is the account id.
     */
    private static final String GROUP_SCOPE = "(owner=? or (owner='' and id<>'default')) and (id='default' or owner<>'' or not exists (select 1 from groups claimed where claimed.id=groups.id and claimed.owner<>''))";
    /**
     * Same rule for objects: the caller's rows plus unowned rows that no account has claimed yet.
     * The single ? is the account id.
     */
    private static final String OBJECT_SCOPE = "(owner=? or owner='') and (owner<>'' or not exists (select 1 from objects claimed where claimed.id=objects.id and claimed.owner<>''))";
    private final Context context;
    GeoLibrary(Context context){this(context,"geo-library.db");}
    GeoLibrary(Context context,String name){
        // Schema version 5; raising it makes SQLiteOpenHelper call onUpgrade with the old number.
        super(context,name,null,5);
        // Keeps the application-wide context, not the one passed in, for preference and account
        // lookups.
        this.context=context.getApplicationContext();
    }
    /**
     * Builds a new store on every call, bound to the given account and this helper's writable
     * database.
     */
    LibraryV2Store v2(String owner){
        return new LibraryV2Store(context,getWritableDatabase(),owner);
    }
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("create table objects(id text not null,owner text not null,json text not null,dirty integer not null,mutation text not null,visible integer not null default 1,primary key(id,owner))");
        db.execSQL("create table cloud_messages(id text not null,owner text not null,json text not null,primary key(id,owner))");
        groupsSchema(db);
        sharedSchema(db);
        LibraryV2Store.schema(db);
    }
    /**
     * groupsSchema and sharedSchema use create-if-not-exists, so they run on every upgrade and add
     * the groups and received_geo tables to databases from any earlier version.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        groupsSchema(db);
        sharedSchema(db);
        LibraryV2Store.schema(db);
        // Only databases below version 3 rebuild objects and cloud_messages. Each table is copied
        // into a freshly created table keyed on (id, owner), and the old table is then dropped.
        if(oldVersion<3){
            db.execSQL("alter table objects rename to old_objects");
            db.execSQL("create table objects(id text not null,owner text not null,json text not null,dirty integer not null,mutation text not null,visible integer not null default 1,primary key(id,owner))");
            db.execSQL("insert into objects select id,owner,json,dirty,mutation,visible from old_objects");
            db.execSQL("drop table old_objects");
            db.execSQL("alter table cloud_messages rename to old_cloud_messages");
            db.execSQL("create table cloud_messages(id text not null,owner text not null,json text not null,primary key(id,owner))");
            db.execSQL("insert into cloud_messages select id,owner,json from old_cloud_messages");
            db.execSQL("drop table old_cloud_messages");
        }
    }
    private static void groupsSchema(SQLiteDatabase db){
        db.execSQL("create table if not exists groups(id text not null,owner text not null,json text not null,dirty integer not null,primary key(id,owner))");
    }
    private static void sharedSchema(SQLiteDatabase db){
        db.execSQL("create table if not exists received_geo(receipt text not null,owner text not null,primary key(receipt,owner))");
    }
    /**
     * Records a waypoint that arrived by chat once per (receipt, sender). The receipt row and the
     * object save share one transaction, so a throw after the insert rolls the receipt back and
     * the same receipt can be delivered again. Returns false, writing nothing, when the receipt is
     * already recorded.
     */
    synchronized boolean saveChatWaypoint(String receipt,String sender,JSONObject stored) throws Exception{
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            ContentValues row=new ContentValues();
            row.put("receipt",receipt);
            row.put("owner",sender);
            if(db.insertWithOnConflict("received_geo",null,row,SQLiteDatabase.CONFLICT_IGNORE)==-1) return false;
            String mapId=stored.getString("groupId");
            // Rejects the write when the sender is no longer the signed-in account; the exception
            // also undoes the receipt insert.
            if(!sender.equals(new CloudAccount(context).user())) throw new IllegalStateException(AppLanguage.tr(R.string.ui_account_changed));
            if(v2(sender).ready()&&"1".equals(v2(sender).meta("read-only"))) throw new IllegalStateException(AppLanguage.tr(R.string.ui_map_is_read_only));
            // For 'default' on the legacy store, groups() is used because it inserts the default
            // group row when it is missing. Every other lookup uses allGroups, which also returns
            // deleted maps, hence the deleted check below.
            List<JSONObject> maps="default".equals(mapId)&&!v2(sender).ready()?groups(sender):allGroups(sender);
            JSONObject map=null;
            for(JSONObject candidate:maps)
                if(mapId.equals(candidate.optString("id"))&&!candidate.optBoolean("deleted")){map=candidate;break;}
            if(map==null) throw new IllegalStateException(AppLanguage.tr(R.string.ui_active_map_unavailable));
            // save opens a nested transaction on the same connection. On Android the outer
            // transaction still rolls everything back unless it is marked successful.
            save(stored,sender);
            db.setTransactionSuccessful();
            return true;
        }finally{
            db.endTransaction();
        }
    }
    enum SharedImport{IMPORTED,ALREADY_IMPORTED,NO_TARGET_MAP,INVALID_GEOMETRY}
    /**
     * Imports geometry shared by another user into the owner's library. Only the IMPORTED path
     * records the receipt. NO_TARGET_MAP and INVALID_GEOMETRY commit nothing, so a later call with
     * the same receipt is evaluated again.
     */
    synchronized SharedImport receiveShared(String receipt,JSONObject incoming,String owner) throws Exception{
        SQLiteDatabase transaction=getWritableDatabase();
        transaction.beginTransaction();
        String target;
        try{
            try(Cursor received=transaction.rawQuery("select 1 from received_geo where receipt=? and owner=?",new String[]{receipt,owner})){
                if(received.moveToFirst()){
                    transaction.setTransactionSuccessful();
                    return SharedImport.ALREADY_IMPORTED;
                }
            }
            // The target is the active map if it exists and is not deleted, otherwise the first
            // non-deleted map. Example: active 'b' and maps [a, b]: the loop sets target=a, then b
            // matches and wins.
            String active=context.getSharedPreferences("cloud",Context.MODE_PRIVATE).getString("active:"+owner,"default");
            target=null;
            for(JSONObject map:allGroups(owner)){
                if(map.optBoolean("deleted")) continue;
                String id=map.getString("id");
                if(active.equals(id)){target=id;break;}
                if(target==null) target=id;
            }
            if(target==null){
                transaction.setTransactionSuccessful();
                return SharedImport.NO_TARGET_MAP;
            }
            JSONObject stored;
            try{
                JSONObject geometry=incoming.getJSONObject("geometry");
                String type=geometry.getString("type");
                // The id is a name-based UUID built from the receipt, so the same receipt always
                // gives the same object id. A 'Point' type gives kind point, any type containing
                // 'Polygon' (such as MultiPolygon) gives polygon, and everything else gives track.
                stored=new JSONObject()
                        .put("id",UUID.nameUUIDFromBytes(("received-geo:"+receipt).getBytes(StandardCharsets.UTF_8)).toString())
                        .put("revision",0).put("deleted",false).put("groupId",target)
                        .put("geometry",geometry).put("name",incoming.optString("name","Геоданные"))
                        .put("color",incoming.optString("color","#c92825"))
                        .put("description",incoming.optString("description",""))
                        .put("photos",new JSONArray())
                        .put("kind","Point".equals(type)?"point":type.contains("Polygon")?"polygon":"track");
                // Per-vertex times are accepted under either key and are always stored as times.
                if(incoming.has("times")) stored.put("times",incoming.get("times"));
                else if(incoming.has("timestamps")) stored.put("times",incoming.get("timestamps"));
                // A validation failure or malformed JSON is caught below and returned as
                // INVALID_GEOMETRY instead of being thrown.
                GeoFormats.validate(stored);
            }catch(JSONException|IllegalArgumentException error){
                Log.w("Vzagone","Invalid shared geometry",error);
                transaction.setTransactionSuccessful();
                return SharedImport.INVALID_GEOMETRY;
            }
            save(stored,owner);
            // Uses the exact owner the row was just saved under, so the legacy update finds it.
            visible(stored.getString("id"),owner,true);
            ContentValues row=new ContentValues();
            row.put("receipt",receipt); row.put("owner",owner);
            // The receipt is written last, in the same transaction, so it exists only when the
            // object was saved.
            transaction.insertOrThrow("received_geo",null,row);
            transaction.setTransactionSuccessful();
        }finally{transaction.endTransaction();}
        // Reached only after a successful commit. It marks the target map visible so the imported
        // object is shown.
        context.getSharedPreferences("cloud",Context.MODE_PRIVATE).edit().putBoolean("group-visible:"+owner+":"+target,true).apply();
        return SharedImport.IMPORTED;
    }
    /**
     * Returns the owner's non-deleted maps and makes sure one exists. The v2 path calls
     * ensureWritableMap first. The legacy path inserts an owner-specific 'default' group with
     * CONFLICT_IGNORE, so an existing default keeps its name and revision.
     */
    List<JSONObject> groups(String owner) throws Exception{
        if(v2(owner).ready()){
            LibraryV2Store store=v2(owner);
            store.ensureWritableMap();
            return store.maps();
        }
        ContentValues row=new ContentValues();
        row.put("id","default"); row.put("owner",owner); row.put("json",new JSONObject().put("id","default").put("name","Мои геоданные").put("revision",0).toString()); row.put("dirty",0);
        getWritableDatabase().insertWithOnConflict("groups",null,row,SQLiteDatabase.CONFLICT_IGNORE);
        List<JSONObject> result=new ArrayList<>();
        for(JSONObject group:allGroups(owner)) if(!group.optBoolean("deleted")) result.add(group);
        return result;
    }
    /**
     * Includes deleted maps. Each row's JSON gets _dirty and _owner from its columns. The id set
     * keeps the first row per id, and order by owner desc puts an owned row ahead of an unowned
     * one.
     */
    List<JSONObject> allGroups(String owner) throws Exception{
        if(v2(owner).ready()) return v2(owner).maps();
        List<JSONObject> result=new ArrayList<>();
        Set<String> ids=new HashSet<>();
        try(Cursor cursor=getReadableDatabase().rawQuery("select json,dirty,owner from groups where "+GROUP_SCOPE+" order by owner desc",new String[]{owner})){
            while(cursor.moveToNext()){JSONObject group=new JSONObject(cursor.getString(0)).put("_dirty",cursor.getInt(1)==1).put("_owner",cursor.getString(2));if(ids.add(group.getString("id")))result.add(group);}
        }
        return result;
    }
    /**
     * The active map id for the signed-in account, or 'default' when none has been chosen.
     */
    static String active(Context context){
        String owner=new CloudAccount(context).user();
        return context.getSharedPreferences("cloud",Context.MODE_PRIVATE).getString("active:"+owner,"default");
    }
    static void active(Context context,String groupId){
        String owner=new CloudAccount(context).user();
        context.getSharedPreferences("cloud",Context.MODE_PRIVATE).edit().putString("active:"+owner,groupId).apply();
    }
    /**
     * The lock is keyed by account and object id and defaults to unlocked. An object without an id
     * uses the key ending in ':'.
     */
    static boolean geometryLocked(Context context,JSONObject object){
        String owner=new CloudAccount(context).user();
        return context.getSharedPreferences("cloud",Context.MODE_PRIVATE).getBoolean("geometry-lock:"+owner+":"+object.optString("id"),false);
    }
    static void geometryLocked(Context context,JSONObject object,boolean locked){
        String owner=new CloudAccount(context).user();
        context.getSharedPreferences("cloud",Context.MODE_PRIVATE).edit().putBoolean("geometry-lock:"+owner+":"+object.optString("id"),locked).apply();
    }
    /**
     * Defaults to true, so a map stays shown until a false value is stored for it.
     */
    static boolean groupVisible(Context context,String groupId){
        String owner=new CloudAccount(context).user();
        return context.getSharedPreferences("cloud",Context.MODE_PRIVATE).getBoolean("group-visible:"+owner+":"+groupId,true);
    }
    /**
     * Writes a map row for the account, replacing any existing (id, owner) row. markPending marks
     * a local change: dirty=1 and a new random _mutation token inside the JSON, which
     * acknowledgeGroup compares later. With markPending false, the token is removed and the row is
     * clean. In the v2 store only pending writes are applied; a non-pending call returns without
     * writing.
     */
    synchronized void group(JSONObject group,String accountId,boolean markPending) throws Exception{
        if(v2(accountId).ready()){
            if(markPending) v2(accountId).saveMap(group);
            return;
        }
        // Works on a parsed copy, so the caller's object keeps its own _dirty and _mutation
        // fields.
        JSONObject stored=new JSONObject(group.toString());
        stored.remove("_dirty");
        if(markPending) stored.put("_mutation",UUID.randomUUID().toString());
        else stored.remove("_mutation");
        ContentValues row=new ContentValues();
        row.put("id",stored.getString("id")); row.put("owner",accountId); row.put("json",stored.toString()); row.put("dirty",markPending?1:0);
        getWritableDatabase().insertWithOnConflict("groups",null,row,SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * A pulled map replaces the local row only when the account's own row is not dirty. Pending
     * local edits win and stay queued. Only the row under accountId is checked, not an unowned
     * row.
     */
    synchronized void receiveGroup(JSONObject remoteGroup,String accountId) throws Exception{
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            try(Cursor cursor=db.rawQuery("select dirty from groups where id=? and owner=?",new String[]{remoteGroup.getString("id"),accountId})){
                if(cursor.moveToFirst()&&cursor.getInt(0)==1){db.setTransactionSuccessful(); return;}
            }
            group(remoteGroup,accountId,false);
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Settles a pushed map, preferring the owned row over the unowned one. If the row's _mutation
     * differs from the pushed token, the map was edited during the push. In that case the local
     * content is kept, takes the server revision and stays pending with a fresh token. Example:
     * pushed with token A, then edited to token B; the ack for A keeps the local map with dirty=1.
     */
    synchronized void acknowledgeGroup(JSONObject remote,String accountId,String attemptedMutation) throws Exception{
        String id=remote.getString("id");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            try(Cursor cursor=db.rawQuery("select json,owner from groups where id=? and (owner=? or owner='') order by owner desc limit 1",new String[]{id,accountId})){
                if(cursor.moveToFirst()){
                    JSONObject local=new JSONObject(cursor.getString(0));
                    if(!local.optString("_mutation").equals(attemptedMutation)){
                        local.put("revision",remote.getInt("revision"));
                        group(local,accountId,true);
                        // The row now exists under the account, so the unowned copy is removed.
                        // With an empty accountId the written row is the unowned one itself, so it
                        // is kept.
                        if(!accountId.isEmpty()) db.delete("groups","id=? and owner=''",new String[]{id});
                        db.setTransactionSuccessful();
                        return;
                    }
                }
                // Reached when the tokens match or when no local row exists; the server copy is
                // stored clean.
                group(remote,accountId,false);
                if(!accountId.isEmpty()) db.delete("groups","id=? and owner=''",new String[]{id});
                db.setTransactionSuccessful();
            }
        }finally{db.endTransaction();}
    }
    /**
     * Resolves a map conflict. If the local row is dirty, its edits survive as a new pending map
     * with a random id. Its name is the local name cut to 75 characters plus a suffix that depends
     * on whether the local map was deleted; only the name is carried over. The server version then
     * replaces the old id as clean. Returns the copy with _dirty=true, or null when nothing local
     * was pending.
     */
    synchronized JSONObject preserveGroupConflict(JSONObject remote,String accountId) throws Exception{
        String oldId=remote.getString("id");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            JSONObject local=null;
            try(Cursor cursor=db.rawQuery("select json,dirty from groups where id=? and (owner=? or owner='') order by owner desc limit 1",new String[]{oldId,accountId})){
                if(cursor.moveToFirst()&&cursor.getInt(1)==1) local=new JSONObject(cursor.getString(0));
            }
            JSONObject conflict=null;
            if(local!=null){
                String name=local.optString("name"),shortName=name.length()>75?name.substring(0,75):name;
                String newId=UUID.randomUUID().toString();
                group(new JSONObject().put("id",newId).put("revision",0)
                        .put("name",shortName+(local.optBoolean("deleted")?" (конфликт удаления)":" (локальная версия)")),accountId,true);
                // Moves only dirty objects; an object without groupId counts as belonging to
                // 'default'. Each is matched by its original owner and rewritten under the account
                // owner with a new mutation token, which claims an unowned row.
                for(JSONObject object:list(accountId,true)){
                    if(oldId.equals(object.optString("groupId","default"))){
                        String objectOwner=object.getString("_owner");
                        object.put("groupId",newId);
                        object.remove("_owner"); object.remove("_visible"); object.remove("_mutation"); object.remove("_dirty");
                        ContentValues row=new ContentValues();
                        row.put("json",object.toString()); row.put("owner",accountId); row.put("mutation",UUID.randomUUID().toString());
                        db.update("objects",row,"id=? and owner=?",new String[]{object.getString("id"),objectOwner});
                    }
                }
                // Reads the copy back so the caller gets the stored JSON, including its _mutation
                // token.
                try(Cursor copy=db.rawQuery("select json from groups where id=? and owner=?",new String[]{newId,accountId})){
                    if(!copy.moveToFirst()) throw new IllegalStateException("Conflict copy was not saved");
                    conflict=new JSONObject(copy.getString(0)).put("_dirty",true);
                }
            }
            group(remote,accountId,false);
            // An unowned 'default' row is left alone; GROUP_SCOPE never shows it.
            if(!accountId.isEmpty()&&!"default".equals(oldId)) db.delete("groups","id=? and owner=''",new String[]{oldId});
            db.setTransactionSuccessful();
            return conflict;
        }finally{db.endTransaction();}
    }
    /**
     * Legacy path: returns rows in OBJECT_SCOPE, optionally only dirty ones, with _mutation,
     * _visible, _owner and _dirty copied from the columns; the first row per id wins. Results are
     * decorated, then sorted newest first by updatedAt (falling back to createdAt). Ties are
     * broken by ascending id, so the order is the same on every call.
     */
    synchronized List<JSONObject> list(String owner,boolean onlyDirty) throws Exception{
        if(v2(owner).ready()){
            List<JSONObject> v2=v2(owner).objects();
            // Dirty filtering for the v2 store is done here on each entry's _dirty flag.
            if(onlyDirty) for(Iterator<JSONObject> iterator=v2.iterator();iterator.hasNext();) if(!iterator.next().optBoolean("_dirty")) iterator.remove();
            return v2;
        }
        List<JSONObject> result=new ArrayList<>();
        try(Cursor cursor=getReadableDatabase().rawQuery("select json,mutation,visible,owner,dirty from objects where "+OBJECT_SCOPE+(onlyDirty?" and dirty=1":"")+" order by owner desc",new String[]{owner})){
            Set<String> ids=new HashSet<>();
            while(cursor.moveToNext()){JSONObject object=new JSONObject(cursor.getString(0)).put("_mutation",cursor.getString(1)).put("_visible",cursor.getInt(2)==1).put("_owner",cursor.getString(3)).put("_dirty",cursor.getInt(4)==1);if(ids.add(object.getString("id"))) result.add(object);}
        }
        for(JSONObject object:result) LibraryThemes.decorate(object);
        Collections.sort(result,(left,right)->{
            int time=Long.compare(objectTime(right),objectTime(left));
            if(time!=0) return time;
            return left.optString("id").compareTo(right.optString("id"));
        });
        return result;
    }
    /**
     * Takes updatedAt, or createdAt when updatedAt is absent, and parses it with
     * OnlineChatProtocol.time using 0 as the fallback argument.
     */
    static long objectTime(JSONObject object){
        return OnlineChatProtocol.time(object.optString("updatedAt",object.optString("createdAt")),0);
    }
    /**
     * Creates a new formatter on each call because SimpleDateFormat is not thread-safe. The output
     * is UTC with milliseconds and a literal Z.
     */
    static String now(){
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
    /**
     * True when the legacy data holds anything only the v2 store represents. That means a
     * non-deleted object with one of the listed keys set to a non-null value, a non-deleted map
     * with _archiveTheme or _startView, or any library-themes preference whose key starts with
     * this owner. Deleted objects and maps are ignored.
     */
    boolean requiresLibraryV2(String owner) throws Exception{
        try(Cursor cursor=getReadableDatabase().rawQuery("select json from objects where "+OBJECT_SCOPE,new String[]{owner})){
            while(cursor.moveToNext()){
                JSONObject object=new JSONObject(cursor.getString(0));
                if(object.optBoolean("deleted")) continue;
                for(String key:new String[]{"primitive","marker","manualStyle","indicatorId","value","_archiveSource","localPhotos"})
                    if(object.has(key)&&!object.isNull(key)) return true;
            }
        }
        for(JSONObject group:allGroups(owner)){
            if(!group.optBoolean("deleted")&&(group.has("_archiveTheme")||group.has("_startView"))) return true;
        }
        for(String key:context.getSharedPreferences("library-themes",Context.MODE_PRIVATE).getAll().keySet()){
            if(key.startsWith(owner+":")) return true;
        }
        return false;
    }
    /**
     * Rewrites the stored JSON of objects flagged localOnly or syncAllowed through storedObject,
     * which drops those flags and the view-only fields. Each row is matched by id and the _owner
     * list read it under. Only the json column changes; dirty and mutation keep their values, so
     * this alone does not queue an upload.
     */
    synchronized void prepareLibrarySync(String owner) throws Exception{
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            for(JSONObject local:list(owner,false)){
                if(!local.has("localOnly")&&!local.has("syncAllowed")) continue;
                ContentValues row=new ContentValues();
                row.put("json",storedObject(local).toString());
                db.update("objects",row,"id=? and owner=?",new String[]{local.getString("id"),local.getString("_owner")});
            }
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Turns an in-memory object into its stored form. If manualStyle is an object, any
     * _manualColor is put into it and its color is mirrored into the top-level color. Then the
     * view-only and sync bookkeeping keys are dropped. getString throws JSONException when
     * manualStyle has no color and no _manualColor is given.
     */
    private static JSONObject storedObject(JSONObject object)throws Exception{
        JSONObject stored=new JSONObject(object.toString());
        if(stored.optJSONObject("manualStyle")!=null){
            JSONObject manual=stored.getJSONObject("manualStyle");
            if(stored.has("_manualColor")) manual.put("color",stored.getString("_manualColor"));
            stored.put("color",manual.getString("color"));
        }
        for(String key:new String[]{"_mutation","_visible","_owner","_dirty","localOnly","syncAllowed","_theme","renderStyle","_manualColor","_invalidValue","_draftId","_draftOwner","_drawingIncomplete"}) stored.remove(key);
        return stored;
    }
    /**
     * Local write: the (id, accountId) row gets the stored JSON with a fresh updatedAt, dirty=1
     * and a new mutation token, updated in place or inserted. When the object carries _owner, it
     * must match accountId.
     */
    synchronized void save(JSONObject object,String accountId) throws Exception{
        if(v2(accountId).ready()){
            v2(accountId).save(object);
            return;
        }
        if(object.has("_owner")&&!accountId.equals(object.getString("_owner"))) throw new IllegalStateException(AppLanguage.tr(R.string.geo_object_owner_changed_reopen_the_object));
        JSONObject stored=storedObject(object).put("updatedAt",now());
        String id=stored.getString("id");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            // A save with an empty accountId is refused when any account already owns a row with
            // that id.
            if(accountId.isEmpty())
                try(Cursor protectedRow=db.rawQuery("select 1 from objects where id=? and owner<>'' limit 1",new String[]{id})){
                    if(protectedRow.moveToFirst()) throw new IllegalStateException(AppLanguage.tr(R.string.geo_object_owner_changed_reopen_the_object));
                }
            ContentValues local=new ContentValues();
            local.put("id",id); local.put("owner",accountId); local.put("json",stored.toString()); local.put("dirty",1); local.put("mutation",UUID.randomUUID().toString());
            if(db.update("objects",local,"id=? and owner=?",new String[]{id,accountId})==0)
                db.insertOrThrow("objects",null,local);
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Settles a pushed object by comparing the row's mutation column with the pushed token. Same
     * token: the server copy is stored clean, with dirty=0 and mutation ''. Different token: the
     * object changed during the push, so the local JSON is kept with the server revision and stays
     * dirty under its current token. Visibility is carried over. When no row is in scope, nothing
     * is written.
     */
    synchronized void acknowledge(JSONObject remote,String accountId,String attemptedMutation) throws Exception{
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try(Cursor cursor=db.rawQuery("select json,mutation,owner,visible from objects where id=? and (owner=? or owner='') and (owner<>'' or not exists (select 1 from objects claimed where claimed.id=objects.id and claimed.owner<>'')) order by owner desc limit 1",new String[]{remote.getString("id"),accountId})){
            if(cursor.moveToFirst()){
                /* If the row changed since the push, keep the local edits
                   and only take over the remote revision. */
                String expectedMutation=cursor.getString(1);
                boolean current=attemptedMutation.equals(expectedMutation);
                JSONObject local=storedObject(current?remote:new JSONObject(cursor.getString(0)).put("revision",remote.getInt("revision")));
                ContentValues row=new ContentValues();
                row.put("id",remote.getString("id")); row.put("json",local.toString()); row.put("owner",accountId); row.put("dirty",current?0:1); row.put("mutation",current?"":expectedMutation); row.put("visible",cursor.getInt(3));
                // The found row may be the unowned one. Deleting it under its own owner and
                // inserting under accountId moves the object to the account.
                db.delete("objects","id=? and owner=?",new String[]{remote.getString("id"),cursor.getString(2)});
                db.insertWithOnConflict("objects",null,row,SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Handles a pulled object. It is skipped if the account's own row is dirty; otherwise it is
     * stored clean with an empty mutation. An update keeps the visible column, and an insert takes
     * the default 1. An unowned row with the same id is neither checked nor removed.
     */
    synchronized void receive(JSONObject remote,String accountId) throws Exception{
        String id=remote.getString("id");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            try(Cursor cursor=db.rawQuery("select dirty from objects where id=? and owner=?",new String[]{id,accountId})){
                if(cursor.moveToFirst()&&cursor.getInt(0)==1){db.setTransactionSuccessful(); return;}
            }
            ContentValues row=new ContentValues();
            row.put("id",id); row.put("json",storedObject(remote).toString()); row.put("owner",accountId); row.put("dirty",0); row.put("mutation","");
            if(db.update("objects",row,"id=? and owner=?",new String[]{id,accountId})==0) db.insertOrThrow("objects",null,row);
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Keeps the local version of a conflicting object as a new object. The copy gets a random id,
     * revision 0, the name cut to 120 characters plus a suffix that depends on whether it was
     * deleted, deleted=false, and conflictOf set to the server id. It is saved under the original
     * row's owner (so it is dirty), takes that row's visibility, and the original row is deleted.
     * receive then stores the server version, which the dirty check no longer blocks.
     */
    synchronized void preserveConflict(JSONObject remote,String accountId) throws Exception{
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try(Cursor cursor=db.rawQuery("select json,owner,visible from objects where id=? and (owner=? or owner='') and (owner<>'' or not exists (select 1 from objects claimed where claimed.id=objects.id and claimed.owner<>'')) order by owner desc limit 1",new String[]{remote.getString("id"),accountId})){
            if(cursor.moveToFirst()){
                JSONObject local=new JSONObject(cursor.getString(0));
                String name=local.optString("name","Объект"),shortName=name.length()>120?name.substring(0,120):name;
                local.put("id",UUID.randomUUID().toString()).put("revision",0).put("name",shortName+(local.optBoolean("deleted")?" (конфликт удаления)":" (локальная версия)"));
                local.put("deleted",false).put("conflictOf",remote.getString("id"));
                save(local,cursor.getString(1));
                visible(local.getString("id"),cursor.getString(1),cursor.getInt(2)==1);
                db.delete("objects","id=? and owner=?",new String[]{remote.getString("id"),cursor.getString(1)});
            }
            receive(remote,accountId);
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Attaches an uploaded photo only if the row still has the mutation that was synced; if the
     * object changed since, nothing is written. The photos array is replaced by a one-element
     * array holding this photo. The update repeats the mutation check and leaves dirty and
     * mutation unchanged.
     */
    synchronized void attachUploadedPhoto(String id,String accountId,String syncedMutation,String photo)throws Exception{
        try(Cursor cursor=getReadableDatabase().rawQuery("select json from objects where id=? and owner=? and mutation=?",new String[]{id,accountId,syncedMutation})){
            if(!cursor.moveToFirst()) return;
            JSONObject local=new JSONObject(cursor.getString(0)).put("photos",new JSONArray().put(photo));
            ContentValues values=new ContentValues();
            values.put("json",local.toString());
            getWritableDatabase().update("objects",values,"id=? and owner=? and mutation=?",new String[]{id,accountId,syncedMutation});
        }
    }
    /**
     * Uses the signed-in account. In the legacy table it updates the owned row, or an unowned row
     * that no account has claimed.
     */
    void visible(String id,boolean visible){
        String accountId=new CloudAccount(context).user();
        if(v2(accountId).ready()){
            v2(accountId).visible(id,visible);
            return;
        }
        ContentValues row=new ContentValues(); row.put("visible",visible?1:0);
        getWritableDatabase().update("objects",row,"id=? and (owner=? or owner='') and (owner<>'' or not exists (select 1 from objects claimed where claimed.id=objects.id and claimed.owner<>''))",new String[]{id,accountId});
    }
    /**
     * Legacy path changes only the (id, accountId) row, so an object stored under the unowned key
     * is left as it is.
     */
    void visible(String id,String accountId,boolean visible){
        if(v2(accountId).ready()){
            v2(accountId).visible(id,visible);
            return;
        }
        ContentValues row=new ContentValues(); row.put("visible",visible?1:0);
        getWritableDatabase().update("objects",row,"id=? and owner=?",new String[]{id,accountId});
    }
    /**
     * Builds an unsaved point with a random id. GeoJSON order is longitude first: latitude 55.7
     * and longitude 37.6 give coordinates [37.6, 55.7].
     */
    JSONObject point(double latitude,double longitude,String title,String color) throws Exception{
        return new JSONObject().put("id",UUID.randomUUID().toString()).put("revision",0).put("deleted",false)
                .put("name",title).put("description","").put("color",color).put("kind","point").put("photos",new JSONArray())
                .put("geometry",new JSONObject().put("type","Point").put("coordinates",new JSONArray().put(longitude).put(latitude)));
    }
}
