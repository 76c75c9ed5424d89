/*
 * Lists the model names a running Ollama reports. It GETs /api/tags from a base endpoint, using
 * one timeout for both connect and read, and reads the "models" array of the JSON reply.
 */
package com.calroto.jarvis.ai;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The models a running Ollama has pulled. */
public final class OllamaModels {
    private OllamaModels() {
    }

    /** The model names from {@code GET endpoint/api/tags}; throws when Ollama can't be reached. */
    public static List<String> list(String endpoint, int timeoutMs) throws IOException {
        String base = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        HttpURLConnection c = (HttpURLConnection) URI.create(base + "/api/tags").toURL().openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        // An unreachable server makes `getResponseCode` itself throw IOException. Any status other
        // than 200 is raised with its code.
        if (c.getResponseCode() != 200) throw new IOException("Ollama answered " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JSONArray models = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONArray("models");
            List<String> names = new ArrayList<>();
            // A reply without "models" gives an empty list. An entry lacking "name" adds "".
            for (int i = 0; models != null && i < models.length(); i++) {
                names.add(models.getJSONObject(i).optString("name"));
            }
            return names;
        } catch (JSONException e) {
            throw new IOException("Ollama sent an odd model list", e);
        }
    }
}
