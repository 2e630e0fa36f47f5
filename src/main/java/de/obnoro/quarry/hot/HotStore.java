/*
 * Keeps downloaded bundle versions on disk and answers CrashGuard's questions about them:
 * manifest(v) loads, verifies and caches a version's signed manifest, intact(m) checks that its
 * dex and asset blobs are complete, and missing(m) lists the hashes still to download. Assets
 * whose hash matches the embedded bundle's asset under the same key need no blob on disk, and
 * intact and missing both skip them. prune(keep) deletes manifests outside the keep set and then
 * every dex and blob no kept manifest names, so a version whose manifest is not yet stored, or not
 * in keep, loses its files. manifest and prune share the cache and are synchronized on the store.
 */
package de.obnoro.quarry.hot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File layout under root:
 *
 * <pre>{@code
 * root/
 *   state.json          ← HotState
 *   m/<v>.json          ← signed manifest bytes (verified and re-parsed on every load)
 *   dex/<sha256>.dex    ← one dex per stored version
 *   b/<sha256>          ← asset blobs, content addressed, dedup across versions
 *   staging/            ← download target
 * }</pre>
 *
 * Asset blobs are keyed by sha256 alone so an unchanged asset shared by several
 * versions is one file on disk. prune() walks the referenced set and deletes
 * everything else.
 */
public class HotStore implements CrashGuard.Store {

	public final File root;
	public final File stateFile;
	public final File mDir, dexDir, blobDir, staging;

	/** public key used to verify stored manifests; empty disables loading them */
	final String pubKey;
	public final BundleManifest embedded;
	/** parsed manifests, lazily filled */
	final Map<Integer, BundleManifest> cache = new HashMap<>();

	/**
	 * Creating the store creates root's four subdirectories; the mkdirs results are ignored, so a
	 * directory that can't be made only shows up later as failing reads or listFiles returning
	 * null.
	 */
	public HotStore(File root, String pubKey, BundleManifest embedded) {
		this.root = root;
		stateFile = new File(root, "state.json");
		mDir = new File(root, "m");
		dexDir = new File(root, "dex");
		blobDir = new File(root, "b");
		staging = new File(root, "staging");
		this.pubKey = pubKey;
		this.embedded = embedded;
		mDir.mkdirs();
		dexDir.mkdirs();
		blobDir.mkdirs();
		staging.mkdirs();
	}

	public File dexFile(BundleManifest m) {
		return new File(dexDir, m.dex.sha256 + ".dex");
	}

	public File blob(String sha) {
		return new File(blobDir, sha);
	}

	// ─── CrashGuard.Store ────────────────────────────────────────────────────

	@Override
	public synchronized BundleManifest manifest(int v) {
		// The embedded version never goes through the file or signature path and is returned even
		// when pubKey is empty.
		if (v == embedded.version) return embedded;
		BundleManifest m = cache.get(v);
		if (m != null) return m;
		File f = new File(mDir, v + ".json");
		// An absent file or empty key yields null without caching, so a later call retries once
		// the file appears.
		if (!f.exists() || pubKey.isEmpty()) return null;
		try (InputStream in = new FileInputStream(f)) {
			JSONObject o = BundleVerifier.open(HotState.readAll(in), pubKey);
			m = new BundleManifest(o, false);
			// A signed manifest stored under another version's file name is rejected rather than
			// served as v, e.g. a valid v=7 manifest saved as m/5.json gives null for 5.
			if (m.version != v) return null;
			cache.put(v, m);
			return m;
		} catch (IOException | JSONException | BundleVerifier.VerifyException e) {
			HotLog.log("STORE manifest v=" + v + " unreadable " + e);
			return null;
		}
	}

	@Override
	public boolean intact(BundleManifest m) {
		// Embedded manifests describe files shipped with the app and need nothing under root.
		if (m.embedded) return true;
		File dex = dexFile(m);
		try {
			if (!dex.exists() || dex.length() != m.dex.size) return false;
			// The dex gets the full check: existence and size first, which are cheap, then a
			// whole-file hash; any read error counts as not intact.
			if (!m.dex.sha256.equals(sha256(dex))) return false;
		} catch (IOException e) {
			return false;
		}
		for (Map.Entry<String, BundleManifest.Blob> e : m.assets.entrySet()) {
			BundleManifest.Blob b = e.getValue();
			BundleManifest.Blob eb = embedded.assets.get(e.getKey());
			if (eb != null && eb.sha256.equals(b.sha256)) continue; // identical to the embedded asset
			File bf = blob(b.sha256);
			// blobs are only checked for presence and size, not hash
			if (!bf.exists() || bf.length() != b.size) return false;
		}
		return true;
	}

	/** Blobs/dex we're missing, for download resume. */
	public Set<String> missing(BundleManifest m) {
		Set<String> out = new HashSet<>();
		// Unlike intact, only existence is tested, so a truncated dex or blob is not reported; the
		// set holds bare sha256 values with no ".dex" suffix and is empty once every needed file
		// exists.
		if (!dexFile(m).exists()) out.add(m.dex.sha256);
		for (Map.Entry<String, BundleManifest.Blob> e : m.assets.entrySet()) {
			BundleManifest.Blob b = e.getValue();
			BundleManifest.Blob eb = embedded.assets.get(e.getKey());
			if (eb != null && eb.sha256.equals(b.sha256)) continue;
			if (!blob(b.sha256).exists()) out.add(b.sha256);
		}
		return out;
	}

	// ─── Maintenance ─────────────────────────────────────────────────────────

	/**
	 * Drop manifests for versions not in @p keep, and dex/blob files no kept
	 * manifest references.
	 */
	public synchronized void prune(Set<Integer> keep) {
		Set<String> live = new HashSet<>();
		// The embedded dex name is always live, so its file in dex/ is never deleted even though
		// no stored manifest lists it.
		live.add(embedded.dex.sha256 + ".dex");

		File[] ms = mDir.listFiles();
		if (ms != null) for (File f : ms) {
			int v;
			// Only names that parse as an int after removing ".json" count, e.g. "12.json" gives
			// 12; other files in m/ are left in place.
			try { v = Integer.parseInt(f.getName().replace(".json", "")); } catch (NumberFormatException e) { continue; }
			if (!keep.contains(v)) {
				f.delete();
				// Dropping the cache entry keeps manifest() from returning a version whose file is
				// gone.
				cache.remove(v);
			}
		}
		for (int v : keep) {
			// A kept version whose manifest is missing or fails verification adds nothing to live,
			// so its dex and blobs are deleted below; this call takes the same lock, which the
			// thread already holds.
			BundleManifest m = manifest(v);
			if (m == null || m.embedded) continue;
			live.add(m.dex.sha256 + ".dex");
			// All asset hashes are added, including ones equal to embedded assets, which have no
			// blob anyway.
			for (BundleManifest.Blob b : m.assets.values()) live.add(b.sha256);
		}
		File[] list;
		if ((list = dexDir.listFiles()) != null) for (File f : list) if (!live.contains(f.getName())) f.delete();
		// Dex files and blobs share one live set, told apart by the ".dex" suffix on dex names.
		if ((list = blobDir.listFiles()) != null) for (File f : list) if (!live.contains(f.getName())) f.delete();
		HotLog.log("PRUNE keep=" + keep);
	}

	// ─── Hashing ─────────────────────────────────────────────────────────────

	public static String sha256(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest d = MessageDigest.getInstance("SHA-256");
			// 64 KiB reads keep memory use fixed regardless of file size.
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0) d.update(b, 0, n);
			return hex(d.digest());
		} catch (NoSuchAlgorithmException e) {
			// Wrapped so callers such as intact, which treat any IOException as failure, also
			// cover a missing digest algorithm.
			throw new IOException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Masking with 0xff makes each byte unsigned before formatting, e.g. byte -1 becomes 255
		// and prints as "ff", so a 32-byte digest gives 64 lowercase hex characters.
		for (int x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
