/*
 * Provides static helpers for path strings and hex encoding, plus instance helpers that read
 * assets, resources, JSON files and the cache directory through a stored application Context. The
 * shared instance comes from get(), and setApplicationContext must run before any method that
 * touches the Context. Several loaders come in pairs: a throwing version and an OrNull or OrFalse
 * wrapper that catches every Exception, logs it under TAG and returns the fallback. Text is read
 * and written as UTF-8.
 */
package org.ralrivo.app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    private final static String TAG = "FileUtils";

    private static FileUtils mSingleton = null;
    /**
     * Lazily creates the single shared instance; it is synchronized so two first calls on
     * different threads cannot build two instances.
     */
    synchronized public static FileUtils get() {
        if (mSingleton == null) {
            mSingleton = new FileUtils();
        }
        return mSingleton;
    }

    // need application context
    private Context mApplicationContext;
    /**
     * Every instance method below dereferences this Context, so until it is set they throw
     * NullPointerException.
     */
    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static String getLastPathComponent(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
        // gives "", e.g. "a/b/" returns "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String[] splitExtension(String fullFileName) {
        int slashIndex = fullFileName.lastIndexOf('/');
        int dotIndex = fullFileName.lastIndexOf('.');
        // A dot counts only after the last slash: "a/b.tar.gz" gives {"a/b.tar", ".gz"}, while
        // "dir.v2/file" has its dot at 3 before the slash at 6 and gives {"dir.v2/file", ""}. The
        // extension keeps its dot.
        if (dotIndex > slashIndex) {
            return new String[] {fullFileName.substring(0, dotIndex),
                    fullFileName.substring(dotIndex)};
        } else {
            return new String[]{fullFileName, ""};
        }
    }

    private final static String HEXDIGIT = "0123456789abcdef";
    public static String bytesToHexString(byte[] input) {
        StringBuilder retBuf = new StringBuilder(input.length * 2);
        for(byte b : input) {
            // Masking maps a negative byte into 0..255 so both HEXDIGIT indexes stay in range;
            // byte -1 becomes 255 and prints "ff".
            int val = b & 0xff;
            retBuf.append(HEXDIGIT.charAt(val >>> 4));
            retBuf.append(HEXDIGIT.charAt(val & 0x0f));
        }
        return retBuf.toString();
    }

    // ********************
    // Cache files
    // ********************

    public File getCachePath() {
        File result = mApplicationContext.getCacheDir();
        // might not exist
        if (!result.exists()) {
            try {
                // A failure to create is only logged; the File is returned whether or not the
                // directory exists.
                result.mkdirs();
            } catch (Exception e) {
                Log.e(TAG, "Creating cache directory", e);
            }
        }
        return result;
    }

    // ********************
    // Text files
    // ********************

    public String loadTextAssetAsStringOrEmpty(String fullFileName) {
        String result;
        try {
            InputStream is = mApplicationContext.getAssets().open(fullFileName);
            result = loadInputStreamAsUtf8String(is);
        } catch (Exception e) {
            // Every failure, a missing asset included, yields "", so callers cannot tell a missing
            // asset from an empty one.
            result = "";
            Log.e(TAG, "Loading: " +fullFileName+ " exception: " + e);
        }
        return result;
    }

    public JSONObject loadTextAssetAsJSON(String fullFileName) throws JSONException {
        // A failed read arrives here as "", which JSONObject rejects, so an unreadable asset
        // surfaces as JSONException.
        String jsonStr = loadTextAssetAsStringOrEmpty(fullFileName);
        return new JSONObject(jsonStr);
    }

    public JSONObject loadTextAssetAsJSONOrNull(String fullFileName) {
        JSONObject result;
        try {
            result = loadTextAssetAsJSON(fullFileName);
        } catch (Exception e) {
            result = null;
            Log.e(TAG, "Loading JSON: " +fullFileName+ " exception: " + e);
        }
        return result;
    }

    public static String loadInputStreamAsUtf8String(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String s;
        // For input "a\r\nb" the result is "a\nb\n": endings become \n and a final newline is
        // always present. The method closes is, so the caller must not reuse it.
        while ((s = reader.readLine()) != null) {
            // readLine strips the line terminator, so add one back after every line
            builder.append(s);
            builder.append('\n');
        }
        reader.close();
        is.close();
        return builder.toString();
    }

    // ********************
    // File files
    // ********************

    public JSONObject loadFileAsJSONOrNull(File deltaFile) {
        JSONObject result;
        try {
            result = loadFileAsJSON(deltaFile);
        } catch (Exception e) {
            result = null;
            Log.e(TAG, "Loading JSON: " +deltaFile.getAbsolutePath()+ " exception: " + e);
        }
        return result;
    }

    private JSONObject loadFileAsJSON(File deltaFile) throws IOException, JSONException {
        FileInputStream is = new FileInputStream(deltaFile);
        String jsonStr = loadInputStreamAsUtf8String(is);
        return new JSONObject(jsonStr);
    }

    public void writeJSONToFile(JSONObject jargs, File destinationFile) throws IOException {
        try {
            FileOutputStream os = new FileOutputStream(destinationFile);
            try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                try {
                    bw.write(jargs.toString());
                } finally {
                    // Closing the writer flushes its buffer into os before the outer finally
                    // closes os.
                    bw.close();
                }
            } finally {
                os.close();
            }
        } catch (Exception cause) {
            // don't leave a partially written file behind
            destinationFile.delete();
            // Every checked exception in the try is an IOException, so rethrowing the caught
            // Exception still fits the throws clause.
            throw cause;
        }
    }

    /**
     * On false, writeJSONToFile has already deleted the destination.
     */
    public boolean writeJSONToFileOrFalse(JSONObject jargs, File destination)
    {
        boolean result;
        try {
            writeJSONToFile(jargs, destination);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Writing JSON: " +destination.getAbsolutePath()+ " exception: " + e);
            result = false;
        }
        return result;
    }

    // ********************
    // Binary files
    // ********************

    public AssetFileDescriptor getAssetFileDescriptor(String fullFileName) throws IOException {
        return mApplicationContext.getAssets().openFd(fullFileName);
    }

    /**
     * Reads the asset in a single read call. If that call returns fewer bytes than the asset
     * length, the result is null instead of a partial buffer. The asset is closed either way.
     */
    public byte[] loadAssetAsBytes(String fullFileName) throws IOException {
        byte[] result;
        AssetFileDescriptor assetDescriptor = getAssetFileDescriptor(fullFileName);
        try {
            long len = assetDescriptor.getLength();
            InputStream assetStream = assetDescriptor.createInputStream();
            result = new byte[(int) len];
            int actualLen = assetStream.read(result);
            if (actualLen != len) {
                result = null;
            }
        } finally {
            assetDescriptor.close();
        }
        return result;
    }

    /**
     * Returns null both when loading throws and when loadAssetAsBytes reports a short read.
     */
    public byte[] loadAssetAsBytesOrNull(String fullFileName) {
        byte[] result;
        try {
            result = loadAssetAsBytes(fullFileName);
        } catch (Exception e) {
            Log.e(TAG, "Loading asset: " + fullFileName + " exception", e);
            result = null;
        }
        return result;
    }

    // ********************
    // Bitmaps
    // ********************

    public Bitmap loadBitmap(int resourceId) {
        // The cast requires a bitmap drawable resource; any other drawable type throws
        // ClassCastException.
        BitmapDrawable dr = (BitmapDrawable) mApplicationContext.getResources().getDrawable(resourceId);
        return dr.getBitmap();
    }
}
