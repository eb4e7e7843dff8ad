// Stand-in for a small HTTP client library that no package registry serves: keeps only the calls
// this app makes, over java.net.URL.
package com.hrunk.minirest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A GET request. When the system property "minirest.base" is set, every request goes to that base
 * with the URL's path kept: base "file:/srv/data" and "https://host/a/b.json" give
 * "file:/srv/data/a/b.json".
 */
public class Rest {
    private static final String BASE_PROPERTY = "minirest.base";

    final String url;

    Rest(String url) {
        this.url = url;
    }

    public static Rest get(String url) {
        return new Rest(url);
    }

    public JSONResponse asJSON() throws IOException, JSONException {
        return new JSONResponse(new JSONObject(new String(read(), "UTF-8")));
    }

    public ByteArrayResponse asByteArray() throws IOException {
        return new ByteArrayResponse(read());
    }

    /**
     * The body's bytes; IOException when the request fails or an HTTP status is not 2xx.
     */
    byte[] read() throws IOException {
        URL target = new URL(url);
        String base = System.getProperty(BASE_PROPERTY);
        if (base != null && !base.isEmpty()) {
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            target = new URL(base + target.getPath());
        }
        URLConnection connection = target.openConnection();
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + target);
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static class JSONResponse {
        final JSONObject jsonObject;

        JSONResponse(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public JSONObject getJSONObject() {
            return jsonObject;
        }
    }

    public static class ByteArrayResponse {
        final byte[] byteArray;

        ByteArrayResponse(byte[] byteArray) {
            this.byteArray = byteArray;
        }

        public byte[] getByteArray() {
            return byteArray;
        }
    }
}
