/*
 * Holds the signed-in session and relays a fixed set of commands to the backend API as JSON over
 * HTTP. The session (token plus account) is loaded from AuthVault at construction. It is replaced
 * when a reply carries a valid new token, and wiped on a 401, a failed session check or a
 * successful logout. A generation counter, read and changed only under the instance lock, lets a
 * request that started before such a change drop its reply instead of overwriting newer state. The
 * theme choice lives in separate "appearance" preferences and never reaches the network.
 */
package de.pribelor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;

public final class AuthClient {
    private final AuthVault vault;
    private final SharedPreferences appearance;
    /**
     * Decrypted vault contents, or null when signed out; each change assigns a new object rather
     * than editing the old one.
     */
    private JSONObject saved;
    /**
     * Bumped each time the session is stored or cleared; requests compare it with the value they
     * captured before going to the network.
     */
    private long generation;
    /**
     * Set when the vault could not be read or decrypted at startup, so local() can ask for a fresh
     * login; cleared once a new session is stored.
     */
    private boolean unreadable = false;
    public AuthClient(Context context){
        vault = new AuthVault(context);
        appearance=context.getSharedPreferences("appearance",Context.MODE_PRIVATE);
        try{saved=vault.read();}
        catch(Exception e){
            unreadable=true;
        }
    }
    public synchronized String accountId(){
        if(saved == null){
            return null;
        }
        String id=saved.optJSONObject("account").optString("id");
        // Only a 36-character id of lowercase hex digits and hyphens counts as signed in; any
        // other value yields null.
        return id.matches("[a-f0-9-]{36}")?id:null;
    }
    public synchronized JSONObject local()throws Exception{
        // The theme reads as "system" until one has been stored.
        JSONObject r=new JSONObject().put("ok",true).put("authenticated",accountId()!=null).put("appearance",appearance.getString("theme","system"));
        if(accountId()!=null){
            r.put("account",saved.getJSONObject("account"));
        }
        if(unreadable){r.put("relogin",true);}
        return r;
    }
    public JSONObject request(String command,JSONObject body)throws Exception{
        // The commands local and appearance are answered on the device without opening a
        // connection.
        if(command.equals("local")){
            return local();
        }
        if(command.equals("appearance")){
            String t=body.optString("theme");
            // Only light or dark can be stored; any other value, including a missing one, throws.
            if(!Set.of("light","dark").contains(t)){
                throw new IllegalArgumentException();
            }
            appearance.edit().putString("theme",t).apply();
            return new JSONObject().put("ok",true);
        }
        // Commands outside this set get invalid_request and no request is made.
        if(!Set.of("auth/request-code","auth/verify-code","testers/request-code","testers/verify-code","auth/session","auth/refresh","auth/logout","sync/pull","sync/push","community/state","community/profile","community/code","community/request","community/respond","community/grant","community/shared").contains(command)){
            return new JSONObject().put("ok",false).put("error","invalid_request");
        }
        String method=(command.equals("auth/session")||command.equals("sync/pull")||command.equals("community/state"))?"GET":"POST";
        // Both sync/pull and sync/push go to sync/state and differ only by GET versus POST.
        String path=command.startsWith("sync/")?"sync/state":command;
        String token;
        long startGeneration;
        // Token and generation are read together so the later check refers to the same session
        // this request was sent with.
        synchronized(this){
            token=saved==null?null:saved.getString("sessionToken");
            startGeneration=generation;
        }
        HttpURLConnection c=(HttpURLConnection)new URL(BuildConfig.API_BASE+path).openConnection();
        // Redirects are not followed, so a 3xx reaches the caller as its own status.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        c.setRequestMethod(method);
        c.setRequestProperty("X-SR-Client","native");
        c.setRequestProperty("Accept","application/json");
        if(token!=null){c.setRequestProperty("Authorization","Bearer "+token);}
        try{
            if(method.equals("POST")){
                byte[]b=body.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestProperty("Content-Type","application/json");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(b.length);
                try(OutputStream o=c.getOutputStream()){o.write(b);}
            }
            int s=c.getResponseCode();
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            // Statuses from 400 up are read from the error stream; a missing body raises an error
            // instead of yielding empty JSON.
            try(InputStream in=s>=400?c.getErrorStream():c.getInputStream()){
                if(in==null){
                    throw new IllegalStateException();
                }
                byte[]buffer=new byte[8192];
                int n;
                while((n=in.read(buffer))!=-1){
                    out.write(buffer,0,n);
                    // Reading stops with an error once the body passes 17 MiB.
                    if(out.size()>17*1024*1024){
                        throw new IllegalStateException();
                    }
                }
            }
            JSONObject r=new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            synchronized(this){
                // Example: a request captures generation 3, a logout finishes meanwhile and moves
                // it to 4, so this reply is dropped as session_changed and cannot bring back the
                // old session.
                if(generation!=startGeneration){
                    return new JSONObject().put("ok",false).put("error","session_changed");
                }
                if(r.has("sessionToken")){
                    String next=r.getString("sessionToken");
                    JSONObject account=r.getJSONObject("account");
                    // A new session is kept only if the token is 43 letters, digits, underscores
                    // or hyphens, the account id has the expected shape and the account is
                    // confirmed; otherwise nothing is saved and the call throws.
                    if(!next.matches("[A-Za-z0-9_-]{43}")||!account.getString("id").matches("[a-f0-9-]{36}")||!account.getBoolean("confirmed")){
                        throw new IllegalStateException();
                    }
                    JSONObject stored=new JSONObject().put("sessionToken",next).put("account",account);
                    // The vault is written before the fields change, so a failed write leaves the
                    // in-memory session as it was.
                    vault.write(stored);
                    saved=stored;
                    unreadable=false;
                    generation++;
                    // Callers get the account but not the raw token.
                    r.remove("sessionToken");
                }
                // Runs after any store above, so a reply that both sets a session and returns 401
                // ends signed out.
                if(s==401||(command.equals("auth/session")&&!r.optBoolean("authenticated"))||(command.equals("auth/logout")&&r.optBoolean("ok"))){
                    vault.clear();
                    saved=null;
                    generation++;
                }
            }
            r.put("status",s);
            return r;
        }
        finally{c.disconnect();}
    }
}
