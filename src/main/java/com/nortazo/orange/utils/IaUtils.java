/*
 * Looks up one file's MD5 through the archive.org metadata API for an item and file name.
 */
package com.nortazo.orange.utils;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class IaUtils {
    public static Optional<String> getFileMd5(String itemId, String fileName) {
        try {
            String urlString = String.format("https://archive.org/metadata/%s/files/%s", itemId, fileName);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(urlString)
                    .get()
                    .build();
            // A synchronous call, so it must run off the Android main thread; any network or parse
            // failure is logged and yields an empty result.
            Response res = client.newCall(request).execute();

            String jsonStr = new String(res.body().bytes());
            Map map = JsonUtils.jsonToObject(jsonStr, new TypeToken<Map>() {
            });
            // The check is a substring test on the raw body, not on the parsed keys; a result
            // without md5 makes Optional.of throw, which also ends in empty.
            if (jsonStr.contains("result")) {
                Map resMap = (Map) map.get("result");
                String md5 = (String) resMap.get("md5");
                return Optional.of(md5);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        return Optional.empty();
    }
}
