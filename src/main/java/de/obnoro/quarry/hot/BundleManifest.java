package de.obnoro.quarry.hot;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest of a bundle: its version, requirements, entry class and the hashes and sizes of the dex
 * and the assets.
 */
public class BundleManifest {
    public final int version;
    public final int minStarterApi;
    public final String platformAbi;
    public final String entryClass;
    public final Blob dex;
    public final Map<String, Blob> assets;
    /** true = the bundle that ships with the APK. */
    public final boolean embedded;

    /**
     * Any missing required field or bad hash throws, so a manifest only exists with a checked dex
     * hash and checked asset entries.
     */
    public BundleManifest(JSONObject json, boolean embedded) throws JSONException {
        this.version = json.getInt("version");
        this.minStarterApi = json.getInt("minStarterApi");
        this.platformAbi = json.getString("platformAbi");
        this.entryClass = json.getString("entryClass");
        this.dex = blob(json.getJSONObject("dex"));
        if (!isSha(dex.sha256))
            throw new JSONException("bad dex sha");

        // A TreeMap keeps assets sorted by path, so iteration order does not depend on the JSON
        // key order.
        TreeMap<String, Blob> a = new TreeMap<>();
        JSONObject assets = json.optJSONObject("assets");
        if (assets != null) {
            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Blob b = blob(assets.getJSONObject(key));
                // file paths: relative, safe (no traversal) — the key is a path in the bundle dir
                // we refuse what we wouldn't want to write
                if (!isSha(b.sha256) || key.contains("..") || key.startsWith("/"))
                    throw new JSONException("bad asset entry " + key);
                a.put(key, b);
            }
        }
        // Read-only, so holders of the manifest cannot change the asset list.
        this.assets = Collections.unmodifiableMap(a);
        this.embedded = embedded;
    }

    static Blob blob(JSONObject j) throws JSONException {
        return new Blob(j.getString("sha256"), j.getLong("size"));
    }

    static boolean isSha(String s) {
        // Exactly 64 lowercase hex digits; uppercase hex fails, and null yields false.
        return s != null && s.matches("[0-9a-f]{64}");
    }

    /** Whether a starter with the given API level and ABI can run this bundle. */
    public boolean compatible(int starterApi, String platformAbi) {
        // Needs starterApi at least minStarterApi and an exact ABI string match. For example,
        // minStarterApi 1 with starterApi 2 passes only if the ABI strings are equal.
        return minStarterApi <= starterApi && this.platformAbi.equals(platformAbi);
    }

    public static class Blob {
        public final String sha256;
        public final long size;

        Blob(String sha256, long size) {
            this.sha256 = sha256;
            this.size = size;
        }
    }
}
