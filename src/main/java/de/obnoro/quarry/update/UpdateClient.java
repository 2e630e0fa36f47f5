/*
 * Checks a static update host for a newer APK and downloads it. fetchIndex reads latest.json
 * through open and readCapped, and parse turns it into an Index holding the version, APK URL,
 * expected sha256 and size. download then streams that APK to a ".part" file while hashing it and
 * renames it into place only if size and hash match, and verifyFile repeats the check on a
 * finished file. Every failure, including a verification mismatch or a cancel from the progress
 * callback, surfaces as an IOException subclass, so callers tell them apart by type.
 */
package de.obnoro.quarry.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the static update host: fetch the tiny index, fetch the APK, verify
 * both. No third-party deps — HttpURLConnection + org.json.
 *
 * <p>Trust comes from {@code sha256} + {@code size} in the index, read from
 * the same host the APK comes from.
 */
public class UpdateClient {

	/** 64 MiB upper bound for the APK size announced by the index. */
	public static final long MAX_APK_SIZE = 64L * 1024 * 1024;
	/** latest.json must stay tiny */
	static final int INDEX_MAX_BYTES = 16 * 1024;

	final URL base;
	final String userAgent;

	public UpdateClient(String baseUrl, int versionCode) throws IOException {
		this.base = new URL(baseUrl);
		// The user agent carries the caller's versionCode; a malformed baseUrl fails here with
		// MalformedURLException.
		this.userAgent = "DrillDownMod/" + versionCode;
	}

	public static class Index {
		public final int versionCode;
		/** display only; defaults to "v" + versionCode */
		public final String versionName;
		public final URL apkUrl;
		public final String sha256;
		public final long size;
		public final String changelogDe, changelogEn;

		Index(int vc, String vn, URL u, String sha, long size, String de, String en) {
			this.versionCode = vc;
			this.versionName = vn;
			this.apkUrl = u;
			this.sha256 = sha;
			this.size = size;
			this.changelogDe = de;
			this.changelogEn = en;
		}

		/** the requested language, falling back to the German text if that one is empty */
		public String changelog(boolean de) {
			String s = de ? changelogDe : changelogEn;
			// An empty or absent English text falls back to German, which may itself be empty;
			// parse never stores null here.
			return s == null || s.isEmpty() ? changelogDe : s;
		}
	}

	public Index fetchIndex() throws IOException {
		HttpURLConnection c = open(new URL(base, "latest.json"), 2000, 3000);
		try {
			int s = c.getResponseCode();
			// Redirects are not followed, so a 3xx answer also ends here as an error.
			if (s != 200) throw new IOException("HTTP " + s);
			byte[] b = readCapped(c.getInputStream(), INDEX_MAX_BYTES);
			return parse(new String(b, "UTF-8"));
		} finally {
			c.disconnect();
		}
	}

	Index parse(String json) throws IOException {
		try {
			JSONObject o = new JSONObject(json);
			int vc = o.getInt("versionCode");
			// Lowercased before the format check so an uppercase hash in the index still compares
			// equal to the lowercase output of hex.
			String sha = o.getString("sha256").toLowerCase(Locale.ROOT);
			long size = o.getLong("size");
			if (!sha.matches("[0-9a-f]{64}")) throw new IOException("bad sha256");
			// Bounds the announced size, e.g. 0 or 70 MiB is rejected; download then holds the
			// actual body to this size.
			if (size <= 0 || size > MAX_APK_SIZE) throw new IOException("bad size " + size);
			// A relative apkUrl such as "app.apk" resolves beside latest.json; getPort returns -1
			// when no port is written, so an explicit ":443" against a base without a port is
			// rejected even though it names the same server.
			URL apk = new URL(base, o.getString("apkUrl"));
			// an absolute apkUrl resolves to any host; only accept the one the index came from
			if (!apk.getProtocol().equals(base.getProtocol())
				|| !apk.getHost().equalsIgnoreCase(base.getHost())
				|| apk.getPort() != base.getPort()) {
				throw new IOException("apkUrl leaves the update host: " + apk);
			}
			JSONObject cl = o.optJSONObject("changelog");
			// A missing versionName falls back to "v" plus the code, e.g. "v42"; a missing
			// changelog object gives empty texts.
			return new Index(vc, o.optString("versionName", "v" + vc),
				apk, sha, size,
				cl != null ? cl.optString("de", "") : "",
				cl != null ? cl.optString("en", "") : "");
		} catch (JSONException e) {
			throw new IOException("bad latest.json: " + e.getMessage());
		}
	}

	/**
	 * Download + verify into @p dst. Writes @p dst + ".part" first, renames on
	 * success, deletes the partial on any failure. @p progress(done,total) is
	 * called on the caller's thread; may abort with {@link Cancelled}.
	 */
	public void download(Index idx, File dst, Progress progress) throws IOException {
		File part = new File(dst.getPath() + ".part");
		// Removes a partial file left by an earlier attempt so the new download starts from an
		// empty file.
		part.delete();
		// Longer timeouts than the index fetch: 10 s to connect and 20 s per read.
		HttpURLConnection c = open(idx.apkUrl, 10000, 20000);
		MessageDigest md = sha256();
		try {
			int s = c.getResponseCode();
			if (s != 200) throw new IOException("HTTP " + s);
			long total = 0;
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) != -1) {
					total += n;
					// Checked per block, so a body longer than announced is stopped as soon as it
					// passes idx.size instead of filling the disk.
					if (total > idx.size) throw new VerifyException("size");
					md.update(b, 0, n);
					out.write(b, 0, n);
					// reported after each written block; returning false cancels
					if (progress != null && !progress.onProgress(total, idx.size)) {
						throw new Cancelled();
					}
				}
			}
			// Catches a body that ended short of the announced size.
			if (total != idx.size) throw new VerifyException("size");
			if (!hex(md.digest()).equals(idx.sha256)) throw new VerifyException("sha256");
			// dst is written only by this rename; after it succeeds the part file no longer
			// exists, so the delete in finally only removes a failed or cancelled download.
			if (!part.renameTo(dst)) throw new IOException("rename failed");
		} finally {
			c.disconnect();
			part.delete();
		}
	}

	/** Re-verify a completed download against the index. */
	public static void verifyFile(Index idx, File f) throws IOException {
		// The cheap length check runs first so a wrong-sized file is rejected without hashing.
		if (f.length() != idx.size) throw new VerifyException("size");
		MessageDigest md = sha256();
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) != -1) md.update(b, 0, n);
		}
		if (!hex(md.digest()).equals(idx.sha256)) throw new VerifyException("sha256");
	}

	// ── plumbing ────────────────────────────────────────────────────────────

	HttpURLConnection open(URL u, int connectTo, int readTo) throws IOException {
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(connectTo);
		c.setReadTimeout(readTo);
		c.setUseCaches(false);
		c.setInstanceFollowRedirects(false); // a redirect could leave the checked host
		c.setRequestProperty("User-Agent", userAgent);
		c.setRequestProperty("Cache-Control", "no-cache");
		return c;
	}

	static byte[] readCapped(InputStream in, int max) throws IOException {
		// The stream is closed here even though the caller opened it.
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
				// The limit is checked after each write, so up to one buffer beyond max may be
				// read before giving up, and a body of exactly max bytes is accepted.
				if (out.size() > max) throw new IOException("index larger than " + max + " bytes");
			}
			return out.toByteArray();
		}
	}

	static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Unlike HotStore.sha256 this throws an unchecked exception, which passes through
			// callers' IOException handling.
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Formatting a Byte with %x treats negative values as unsigned, so each byte gives two
		// lowercase digits, e.g. -1 gives "ff", and the result can be compared with the lowercased
		// index hash.
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	// ── callbacks ───────────────────────────────────────────────────────────

	/** called synchronously from download() */
	public interface Progress {
		/** @return false to cancel */
		boolean onProgress(long done, long total);
	}

	public static class VerifyException extends IOException {
		private static final long serialVersionUID = 1L;

		public final String reason;

		public VerifyException(String r) {
			super("verify failed: " + r);
			// reason holds the bare check name, "size" or "sha256" in this class, for callers that
			// branch on it.
			reason = r;
		}
	}

	/**
	 * Thrown when the progress callback returns false; download's finally still deletes the
	 * partial file.
	 */
	public static class Cancelled extends IOException {
		private static final long serialVersionUID = 1L;
	}
}
