/*
 * Persists the app's game document in SQLite as a single revisioned row, next to a log of applied
 * changes and a small key-value table. commit uses optimistic concurrency: the caller names the
 * revision its edit was based on and a change id. A SHA-256 fingerprint of the body makes retries
 * with the same id idempotent. commitSync wraps commit and the "sync" auxiliary entry in one
 * transaction so both land or neither does. All public data methods lock the instance.
 */
package de.pribelor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class GameStore extends SQLiteOpenHelper {
    /**
     * Upper bound in UTF-8 bytes for a committed body and for each auxiliary value.
     */
    public static final int MAX_BYTES=8 * 1024 * 1024;
    public GameStore(Context context){
        this(context,"pribelor.db");
    }
    public GameStore(Context context,String nameOrPath){
        super(context,nameOrPath,null,1);
    }
    @Override
    public void onConfigure(SQLiteDatabase db){
        db.setForeignKeyConstraintsEnabled(true);
        // FULL mode makes SQLite sync to disk at each commit, trading speed for durability.
        db.execSQL("PRAGMA synchronous=FULL");
    }
    @Override
    public void onCreate(SQLiteDatabase db){
        // The CHECK limits the table to one row, id 1.
        db.execSQL("CREATE TABLE document (id INTEGER PRIMARY KEY CHECK(id=1), revision INTEGER NOT NULL, body TEXT NOT NULL)");
        db.execSQL("CREATE TABLE changes (id TEXT PRIMARY KEY, fingerprint TEXT NOT NULL, local_revision INTEGER NOT NULL, expected_server_revision INTEGER, owner_id TEXT, body TEXT NOT NULL, created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE auxiliary (id TEXT PRIMARY KEY, body TEXT NOT NULL)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        // The schema stays at version 1; raising the version passed to super without a migration
        // makes opening the database throw.
        throw new IllegalStateException("Unsupported schema migration");
    }
    public synchronized String load()throws Exception{
        try(Cursor c=getReadableDatabase().rawQuery("SELECT revision, body FROM document WHERE id=1",null)){
            if(!c.moveToFirst()){
                // Before any commit this returns revision 0 with null data, matching the 0 that
                // commit treats as the current revision.
                return new JSONObject().put("ok",true).put("revision",0).put("data",JSONObject.NULL).toString();
            }
            return new JSONObject().put("ok",true).put("revision",c.getLong(0)).put("data",new JSONObject(c.getString(1))).toString();
        }
    }
    public synchronized String commit(String body,long expected,String changeId)throws Exception{
        // Change ids are 1 to 100 letters, digits, underscores or hyphens.
        if(body.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES||changeId==null||!changeId.matches("[a-zA-Z0-9_-]{1,100}")){
            throw new IllegalArgumentException("Invalid request");
        }
        JSONObject parsed=new JSONObject(body);
        if(parsed.getInt("formatVersion")!=1||parsed.getJSONArray("games").length()>2000){
            throw new IllegalArgumentException("Unsupported format");
        }
        byte[]d=MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        StringBuilder fp=new StringBuilder();
        for(byte b:d){
            // Masking with 255 avoids sign extension, so each byte gives two lowercase hex digits,
            // 64 in all.
            fp.append(String.format(Locale.ROOT,"%02x",b&255));
        }
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            try(Cursor existing=db.rawQuery("SELECT fingerprint, local_revision FROM changes WHERE id=?",new String[]{changeId})){
                // Same id with the same body is a retry: it returns the stored revision marked
                // repeated and writes nothing. Same id with a different body throws.
                if(existing.moveToFirst()){
                    if(!existing.getString(0).equals(fp.toString())){
                        throw new IllegalStateException("Change ID reused");
                    }
                    db.setTransactionSuccessful();
                    return new JSONObject().put("ok",true).put("revision",existing.getLong(1)).put("repeated",true).toString();
                }
            }
            long current;
            try(Cursor c=db.rawQuery("SELECT revision FROM document WHERE id=1",null)){
                current=c.moveToFirst()?c.getLong(0):0;
            }
            // Example: with stored revision 4, expected 4 writes revision 5, while expected 3
            // returns conflict and the transaction rolls back unchanged.
            if(current!=expected){
                return new JSONObject().put("ok",false).put("error","conflict").toString();
            }
            ContentValues document=new ContentValues();
            document.put("id",1);
            document.put("revision",current+1);
            document.put("body",body);
            db.insertWithOnConflict("document",null,document,SQLiteDatabase.CONFLICT_REPLACE);
            ContentValues change=new ContentValues();
            change.put("id",changeId);
            change.put("fingerprint",fp.toString());
            change.put("local_revision",current+1);
            change.put("body",body);
            // Reused ids were caught above, so a failure here rolls back the document update with
            // it.
            db.insertOrThrow("changes",null,change);
            db.setTransactionSuccessful();
            return new JSONObject().put("ok",true).put("revision",current+1).toString();
        }
        finally{db.endTransaction();}
    }
    public synchronized String readAux(String id){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT body FROM auxiliary WHERE id=?",new String[]{id})){
            // A missing entry reads as an empty string.
            return c.moveToFirst()?c.getString(0):"";
        }
    }
    public synchronized void writeAux(String id,String body){
        if(body.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES){
            throw new IllegalArgumentException("Too large");
        }
        ContentValues row=new ContentValues();
        row.put("id",id);
        row.put("body",body);
        getWritableDatabase().insertWithOnConflict("auxiliary",null,row,SQLiteDatabase.CONFLICT_REPLACE);
    }
    public synchronized String commitSync(String doc,long expected,String changeId,String indexes)throws Exception{
        // Parsing indexes first rejects invalid JSON before anything is written.
        new JSONObject(indexes);
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            // commit's own transaction nests inside this one, so its writes stay pending until the
            // outer transaction ends.
            String result=commit(doc,expected,changeId);
            // On conflict the outer transaction is left unmarked and rolls back. A repeated commit
            // still counts as ok and replaces the stored indexes.
            if(new JSONObject(result).optBoolean("ok")){
                writeAux("sync",indexes);
                db.setTransactionSuccessful();
            }
            return result;
        }
        finally{db.endTransaction();}
    }
}
