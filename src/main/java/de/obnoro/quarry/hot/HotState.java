package de.obnoro.quarry.hot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persistent hot bundle state: which bundle runs, which one is last known good, which ones are
 * on trial or bad.
 * <p>
 * Pure data + json; decisions live in {@link CrashGuard}. Saving is atomic via temp file + rename.
 */
public class HotState {
    /**
     * A trial loaded with an empty chain is discarded by fromJson, so current() always finds an
     * entry there.
     */
    public static class Trial {
        /** All candidate versions applied since the trial started. */
        public final List<Integer> chain = new ArrayList<>();
        /** Snapshot given when the trial started. */
        public String baseSnapshot;
        /** Abnormal ends since the last activation — ≥2 ⇒ roll back. */
        public int abnormalEnds;
        /** Failures of the current chain entry — 2 ⇒ roll back. */
        public int fails;
        /** A game was loaded during the trial. */
        public boolean gameLoaded;

        public int current() {
            // Latest applied version; throws on an empty chain.
            return chain.get(chain.size() - 1);
        }
    }

    /** Versions marked as bad. */
    public final TreeSet<Integer> bad = new TreeSet<>();
    /** The running trial; null when there is none. */
    public Trial trial;
    public int active;
    /** Last known good version. */
    public int lkg;
    /** The last known good version before the last promotion. */
    public int prevLkg;
    /** Run marker: set on boot. */
    public boolean running;
    /** Pending resume point. */
    public Map<String, Object> resume;
    /** The last loaded game. */
    public Map<String, Object> lastGame;
    /** Version the last rollback came from; 0 = none. */
    public int fallbackFrom;
    public int lastSeq;

    public static HotState fresh(int embeddedVersion) {
        HotState s = new HotState();
        s.active = embeddedVersion;
        s.lkg = embeddedVersion;
        return s;
    }

    public boolean inTrial() {
        return trial != null;
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("active", active);
            o.put("lkg", lkg);
            o.put("prevLkg", prevLkg);
            // bad is a TreeSet, so the array is written in ascending order.
            o.put("bad", new JSONArray(bad));
            if (trial != null) {
                JSONObject t = new JSONObject();
                t.put("chain", new JSONArray(trial.chain));
                if (trial.baseSnapshot != null)
                    t.put("baseSnapshot", trial.baseSnapshot);
                t.put("abnormalEnds", trial.abnormalEnds);
                t.put("fails", trial.fails);
                t.put("gameLoaded", trial.gameLoaded);
                o.put("trial", t);
            }
            o.put("running", running);
            // resume and lastGame are written only when set; fromJson reads their absence back as
            // null.
            if (resume != null)
                o.put("resume", new JSONObject(resume));
            if (lastGame != null)
                o.put("lastGame", new JSONObject(lastGame));
            o.put("fallbackFrom", fallbackFrom);
            o.put("lastSeq", lastSeq);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HotState fromJson(JSONObject o) throws JSONException {
        HotState s = new HotState();
        // Only active and lkg are required; every other field falls back to a default when
        // missing.
        s.active = o.getInt("active");
        s.lkg = o.getInt("lkg");
        s.prevLkg = o.optInt("prevLkg", 0);
        JSONArray bad = o.optJSONArray("bad");
        if (bad != null)
            for (int i = 0; i < bad.length(); i++)
                s.bad.add(bad.getInt(i));
        JSONObject t = o.optJSONObject("trial");
        if (t != null) {
            s.trial = new Trial();
            JSONArray chain = t.getJSONArray("chain");
            for (int i = 0; i < chain.length(); i++)
                s.trial.chain.add(chain.getInt(i));
            // A missing snapshot stays null, matching toJson, which omits a null snapshot.
            s.trial.baseSnapshot = t.has("baseSnapshot") ? t.getString("baseSnapshot") : null;
            s.trial.abnormalEnds = t.optInt("abnormalEnds", 0);
            s.trial.fails = t.optInt("fails", 0);
            s.trial.gameLoaded = t.optBoolean("gameLoaded", false);
            if (s.trial.chain.isEmpty())
                s.trial = null; // a chain of nothing is no trial at all
        }
        s.running = o.optBoolean("running", false);
        JSONObject resume = o.optJSONObject("resume");
        if (resume != null)
            s.resume = toMap(resume);
        JSONObject last = o.optJSONObject("lastGame");
        if (last != null)
            s.lastGame = toMap(last);
        s.fallbackFrom = o.optInt("fallbackFrom", 0);
        s.lastSeq = o.optInt("lastSeq", 0);
        return s;
    }

    /** Converts a JSON object into a map, skipping null values. */
    static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            // JSON null values are dropped, so such a key reads as absent from the map.
            if (v == JSONObject.NULL)
                continue;
            m.put(k, v);
        }
        return m;
    }

    /** A missing or unreadable file yields null. */
    public static HotState load(File file) {
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return fromJson(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            HotLog.log("STATE unreadable " + e);
            return null;
        }
    }

    /**
     * Atomic (temp+rename, sync before) — {@link #load} must never read something half-written.
     */
    public synchronized void save(File file) {
        // synchronized keeps two saves from writing the same temp file at once. The temp file sits
        // beside the target, so the rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The bytes reach the disk before the rename, so after a crash the target holds either
            // the old or the complete new state.
            out.getFD().sync();
        } catch (IOException e) {
            HotLog.log("STATE write failed " + e);
            // A failed write leaves the existing file untouched, and this state is not persisted.
            return;
        }
        // On a failed rename the old file stays, and load keeps reading the previous state.
        if (!tmp.renameTo(file))
            HotLog.log("STATE rename failed");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
