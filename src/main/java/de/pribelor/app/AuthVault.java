/*
 * Keeps one JSON object encrypted at rest with an AES-256-GCM key held in the Android Keystore.
 * The file sits in the no-backup directory and holds the 12-byte IV followed by ciphertext and
 * tag. Both read and write fetch the key through key(), which creates it on first use. clear
 * removes both file and key, so later reads return null and the next write makes a new key.
 */
package de.pribelor.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class AuthVault {
    private final AtomicFile file;
    private final String alias;
    public AuthVault(Context context){
        this(context,"pribelor-session-v1");
    }
    /**
     * The alias names both the Keystore entry and the file, so different aliases give independent
     * vaults.
     */
    AuthVault(Context context,String alias){
        this.alias=alias;
        file=new AtomicFile(new File(context.getNoBackupFilesDir(),alias+".bin"));
    }
    private SecretKey key()throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if(!store.containsAlias(alias)){
            KeyGenerator g=KeyGenerator.getInstance("AES","AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build());
            g.generateKey();
        }
        return (SecretKey)store.getKey(alias,null);
    }
    public synchronized JSONObject read()throws Exception{
        if(!file.getBaseFile().exists()){
            return null;
        }
        byte[]input=file.readFully();
        // Anything shorter than the 12-byte IV plus the 16-byte tag plus one data byte cannot hold
        // a record.
        if(input.length<29){
            throw new IllegalStateException();
        }
        Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Arrays.copyOfRange(input,0,12)));
        // doFinal fails when the tag does not match, for example after the key was deleted and
        // recreated; callers see this as an exception.
        return new JSONObject(new String(c.doFinal(Arrays.copyOfRange(input,12,input.length)),StandardCharsets.UTF_8));
    }
    public synchronized void write(JSONObject value)throws Exception{
        Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies a fresh one for each write; it is stored in
        // front of the ciphertext for read().
        c.init(Cipher.ENCRYPT_MODE,key());
        FileOutputStream out=null;
        try{
            out=file.startWrite();
            out.write(c.getIV());
            out.write(c.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)));
            file.finishWrite(out);
        }
        catch(Exception e){
            // failWrite discards the partial new file so the previous contents stay in place.
            file.failWrite(out);
            throw e;
        }
    }
    public synchronized void clear()throws Exception{
        file.delete();
        KeyStore s=KeyStore.getInstance("AndroidKeyStore");
        s.load(null);
        if(s.containsAlias(alias)){
            s.deleteEntry(alias);
        }
    }
}
