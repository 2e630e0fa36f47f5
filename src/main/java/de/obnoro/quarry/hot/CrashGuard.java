package de.obnoro.quarry.hot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decisions about which bundle to run, as pure logic over a {@link HotState} — bundle integrity is
 * queried via the {@link Store} interface.
 * <p>
 * Order on a process start: {@link #boot()} → {@link #apply} when a new bundle goes live →
 * {@link #gameLoaded} once a game is loaded, or {@link #trialFailure} on a failure → {@link #autosaved}
 * with the result of the next autosave.
 */
public class CrashGuard {
    private static final int MAX_RESUME_ATTEMPTS = 2;

    /** Access to the installed bundles. */
    public interface Store {
        /** Manifest of a bundle version; null = gone. */
        BundleManifest manifest(int version);

        /** All file hashes match the manifest. */
        boolean intact(BundleManifest m);
    }

    public final HotState state;
    final BundleManifest embedded;
    final Store store;
    final int starterApi;
    final String abi;

    public CrashGuard(HotState state, BundleManifest embedded, Store store, int starterApi, String abi) {
        // With no saved state, the embedded version becomes both active and last known good.
        this.state = state != null ? state : HotState.fresh(embedded.version);
        this.embedded = embedded;
        this.store = store;
        this.starterApi = starterApi;
        this.abi = abi;
    }

    /** Is this version still runnable? Embedded is always. */
    boolean usable(int version) {
        // The embedded bundle bypasses the store, so it is never checked for compatibility or
        // integrity.
        if (version == embedded.version)
            return true;
        BundleManifest m = store.manifest(version);
        return m != null && m.compatible(starterApi, abi) && store.intact(m);
    }

    /** Run start. A previous run still marked as running ended abnormally. */
    public BundleManifest boot() {
        if (state.running) {
            HotLog.log("ABNORMAL_END active=" + state.active
                    + (state.inTrial() ? " trial" : ""));
            if (state.inTrial()) {
                state.trial.abnormalEnds++;
                // A trial is rolled back on its second abnormal end since the last apply.
                if (state.trial.abnormalEnds >= 2)
                    rollback("native");
            }
        }
        boolean embeddedBad = state.bad.contains(embedded.version);
        // The embedded version takes over only if it is not marked bad, is newer than lkg and is
        // not older than active. For example, lkg 5, active 7 and embedded 7 reset both to 7 and
        // drop the trial.
        if (!embeddedBad && embedded.version > state.lkg && embedded.version >= state.active) {
            // a newer embedded bundle replaces the active one and any trial
            HotLog.log("ACTIVE_RESET to=" + embedded.version + " reason=starter");
            state.active = embedded.version;
            state.lkg = embedded.version;
            state.trial = null;
        } else if (!embeddedBad && embedded.version > state.lkg) {
            // only the last known good version catches up
            state.lkg = embedded.version;
        }
        // the stored versions must still be runnable by this starter
        if (!usable(state.lkg)) {
            HotLog.log("LKG_RESET from=" + state.lkg + " to=" + embedded.version);
            state.lkg = embedded.version;
        }
        // Checked after lkg has been repaired, so falling back to lkg always lands on a usable
        // version.
        if (!usable(state.active)) {
            HotLog.log("ACTIVE_UNUSABLE v=" + state.active);
            if (state.inTrial())
                rollback("unusable");
            else {
                state.bad.add(state.active);
                state.active = state.lkg;
            }
        }
        if (state.resume != null) {
            // a missing or non-numeric attempts value counts as 0
            int attempts = state.resume.get("attempts") instanceof Number
                    ? ((Number) state.resume.get("attempts")).intValue() : 0;
            // A resume point survives boots that find attempts 0 and 1, and is dropped on the
            // third boot that finds it.
            if (attempts >= MAX_RESUME_ATTEMPTS) {
                HotLog.log("RESUME dropped attempts=" + attempts);
                state.resume = null;
            } else
                state.resume.put("attempts", attempts + 1);
        }
        // Set last. The next boot reads a still-set flag as an abnormal end.
        state.running = true;
        return state.active == embedded.version ? embedded : store.manifest(state.active);
    }

    /** A new bundle goes live and is appended to the trial chain; the first one starts the trial. */
    public void apply(int version, String baseSnapshot) {
        // Later applies during a trial keep the first baseSnapshot, so a rollback returns to the
        // state before the whole chain.
        if (state.trial == null) {
            state.trial = new HotState.Trial();
            state.trial.baseSnapshot = baseSnapshot;
        }
        state.trial.chain.add(version);
        // Counters reset for each applied version, so failures of an earlier chain entry do not
        // count against the new one.
        state.trial.abnormalEnds = 0;
        state.trial.fails = 0;
        state.trial.gameLoaded = false;
        state.active = version;
        state.fallbackFrom = 0;
    }

    /** The game is loaded but not yet proven; the next autosave decides promotion or rollback. */
    public void gameLoaded(Map<String, Object> game) {
        // Loading a game consumes the pending resume point.
        state.resume = null;
        state.lastGame = game;
        if (state.trial != null)
            state.trial.gameLoaded = true;
    }

    /** Copy of the pending resume point, else of the last loaded game; null if neither exists. */
    Map<String, Object> resumeBase() {
        if (state.resume != null)
            return new LinkedHashMap<>(state.resume);
        if (state.lastGame != null)
            return new LinkedHashMap<>(state.lastGame);
        return null;
    }

    /**
     * Decides the trial by the result of an autosave.
     * @return false if there is no trial with a loaded game.
     */
    public boolean autosaved(boolean saved) {
        // An autosave before a game has loaded in the trial decides nothing.
        if (state.trial == null || !state.trial.gameLoaded)
            return false;
        if (!saved) {
            rollback("autosave");
            return true;
        }
        HotLog.log("GAME_OK v=" + state.active);
        // prevLkg keeps the version being replaced.
        state.prevLkg = state.lkg;
        state.lkg = state.active;
        state.trial = null;
        state.fallbackFrom = 0;
        return true;
    }

    /**
     * Counts a failure of the trial bundle; the second one rolls back, otherwise a resume point is kept.
     * @return false if there is no trial.
     */
    public boolean trialFailure(String detail) {
        if (state.trial == null)
            return false;
        state.trial.fails++;
        HotLog.log("TRIAL_FAIL v=" + state.active + " n=" + state.trial.fails + " reason=" + detail);
        // The first failure keeps a resume point with attempts 0; the second failure rolls back.
        if (state.trial.fails >= 2)
            rollback(detail);
        else {
            Map<String, Object> r = resumeBase();
            // With neither a resume point nor a loaded game, resume becomes null.
            if (r != null)
                r.put("attempts", 0);
            state.resume = r;
        }
        return true;
    }

    /** The whole trial chain is marked bad and the last known good version becomes active again. */
    void rollback(String detail) {
        // Precondition: a trial with a non-empty chain; with no trial this throws
        // NullPointerException.
        int failed = state.trial.current();
        // Every version applied during the trial is marked, not only the failing one.
        state.bad.addAll(state.trial.chain);
        Map<String, Object> r = resumeBase();
        if (r == null)
            r = new LinkedHashMap<>();
        if (state.trial.baseSnapshot != null)
            r.put("snapshot", state.trial.baseSnapshot);
        r.put("fallbackFrom", failed);
        r.put("attempts", 0);
        // The resume point is kept only if it has an "inGame" key; otherwise no resume is pending.
        state.resume = r.containsKey("inGame") ? r : null;
        state.fallbackFrom = failed;
        state.trial = null;
        state.active = state.lkg;
        HotLog.log("ROLLBACK from=" + failed + " to=" + state.lkg + " reason=" + detail);
    }

    public boolean isBad(int version) {
        return state.bad.contains(version);
    }
}
