/*
 * Tests the hot bundle rules against a key pair made per test and manifests written as lenient
 * JSON text. The helpers build a manifest, seal a payload into a signed envelope, or give a
 * throwable a chosen frame. Each test then feeds these to one part of the system. HotState is
 * tested for its JSON and file round trip, BundleManifest and BundleVerifier for what they refuse,
 * and HotStore on a temp directory. TrialBlame is tested for how it classifies throwables.
 * CrashGuard's boot, apply and autosave steps run against an in-memory store.
 */
package de.obnoro.quarry.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obnoro.quarry.BuildConfig;
import de.obnoro.quarry.Harness;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the hot bundle jobs rest on, with a key pair of the test's own. */
public class HotRulesTest {
	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Each call makes a new 256-bit EC pair, so a second call gives a key that did not sign
	 * anything, which is how the tests produce a wrong signer.
	 */
	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	static byte[] seal(KeyPair k, String payload) throws Exception {
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(k.getPrivate());
		s.update(payload.getBytes());
		// The envelope holds the Base64 of the payload bytes and of the signature over those same
		// bytes, so changing either breaks the signature.
		return ("{\"payload\":\"" + b64(payload.getBytes()) + "\",\"sig\":\"" + b64(s.sign()) + "\"}").getBytes();
	}

	/**
	 * The keys are unquoted and the strings single-quoted, which org.json's JSONObject accepts.
	 * minStarterApi 1 and BuildConfig.PLATFORM_ABI match the values the guard is built with, so
	 * only version, dex and assets vary between manifests.
	 */
	static String manifest(int version, byte[] dex, String assets) throws Exception {
		return "{version:" + version + ",minStarterApi:1,platformAbi:'" + BuildConfig.PLATFORM_ABI
			+ "',entryClass:'de.obnoro.game.StandInEntry',dex:{sha256:'"
			+ Harness.sha256(dex) + "',size:" + dex.length + "},assets:{" + assets + "}}";
	}

	/**
	 * One entry of the assets map, keyed by the path inside the bundle and holding the hash and
	 * length of the bytes.
	 */
	static String asset(String path, byte[] b) throws Exception {
		return "'" + path + "':{sha256:'" + Harness.sha256(b) + "',size:" + b.length + "}";
	}

	static BundleManifest parse(String json, boolean embedded) throws Exception {
		return new BundleManifest(new JSONObject(json), embedded);
	}

	@Test
	public void hotStateRoundTripsAndLoadsNothingFromAMissingOrBrokenFile() throws Exception {
		// bad is given out of order and resume holds a null value, so both normalizations can be
		// seen below.
		HotState s = HotState.fromJson(new JSONObject("{active:3,lkg:2,prevLkg:1,bad:[5,4],running:true,fallbackFrom:5,"
			+ "lastSeq:7,trial:{chain:[3],baseSnapshot:'s',abnormalEnds:1,fails:1,gameLoaded:true},resume:{inGame:true,x:null},"
			+ "lastGame:{slot:2}}"));
		// The null-valued "x" is dropped on load, leaving only inGame.
		assertEquals(Collections.singletonMap("inGame", true), s.resume);
		File f = File.createTempFile("state", ".json");
		s.save(f);
		assertEquals(s.toJson().toString(), HotState.load(f).toJson().toString());
		// bad is written in ascending order, [4,5], although it was read as [5,4].
		assertEquals(new JSONObject("{active:3,lkg:2,prevLkg:1,bad:[4,5],trial:{chain:[3],baseSnapshot:'s',abnormalEnds:1,fails:1,"
			+ "gameLoaded:true},running:true,resume:{inGame:true},lastGame:{slot:2},fallbackFrom:5,lastSeq:7}").toString(),
			s.toJson().toString());
		// A trial whose chain is empty loads as no trial at all.
		assertNull(HotState.fromJson(new JSONObject("{active:1,lkg:1,trial:{chain:[]}}")).trial);
		// Truncated JSON and a missing file both make load return null rather than throw.
		Files.write(f.toPath(), "{active:".getBytes());
		assertNull(HotState.load(f));
		assertNull(HotState.load(new File(f.getPath() + ".missing")));
	}

	@Test
	public void bundleManifestRefusesBadHashesAndPathsThatLeaveTheBundle() throws Exception {
		byte[] a = "a".getBytes();
		parse(manifest(2, a, asset("data/a.txt", a)), false);
		// Each of these must throw JSONException. The first has the dex hash in upper case. The
		// second has an asset hash "ab" that is too short. The third has a path that climbs out
		// with "..", and the fourth has an absolute path.
		String[] refused = { manifest(2, a, "").replace(Harness.sha256(a), Harness.sha256(a).toUpperCase()),
			manifest(2, a, "'x':{sha256:'ab',size:1}"), manifest(2, a, asset("../a.txt", a)), manifest(2, a, asset("/a.txt", a)) };
		for (String json : refused)
			try {
				parse(json, false);
				fail(json);
			} catch (JSONException expected) {
			}
	}

	@Test
	public void bundleVerifierOpensOnlyWhatTheKeySigned() throws Exception {
		KeyPair k = keys();
		String key = b64(k.getPublic().getEncoded());
		assertEquals(7, BundleVerifier.open(seal(k, "{seq:7}"), key).getInt("seq"));
		String good = new String(seal(k, "{seq:7}"));
		// The first two are refused for "signature": a payload swapped under the old signature,
		// and a payload signed by another key. The rest are refused for "format": malformed
		// envelopes, the fourth with a '*' in its Base64, and a JSON array in place of an object.
		String[][] refused = { { good.replace(b64("{seq:7}".getBytes()), b64("{seq:8}".getBytes())), "signature" },
			{ new String(seal(keys(), "{seq:7}")), "signature" }, { "{\"payload\":\"e3NlcTo3fQ\",\"sig\":\"AAAA\"}", "format" },
			{ "{\"payload\":\"e3Nl*TRAfQ==\",\"sig\":\"AAAA\"}", "format" }, { "[]", "format" } };
		for (String[] r : refused)
			try {
				// The key is the public key's X.509 encoding in Base64.
				BundleVerifier.open(r[0].getBytes(), key);
				fail(r[0]);
			} catch (BundleVerifier.VerifyException e) {
				assertEquals(r[1], e.reason);
			}
	}

	@Test
	public void hotStoreLoadsSignedManifestsChecksFilesAndPrunes() throws Exception {
		KeyPair k = keys();
		byte[] shared = "shared".getBytes(), own = "own".getBytes(), dex = "dex2".getBytes();
		// The embedded bundle already holds the bytes of the shared asset, so that hash never
		// counts as missing for stored manifests.
		BundleManifest emb = parse(manifest(1, "dex1".getBytes(), asset("a.txt", shared)), true);
		HotStore st = new HotStore(Files.createTempDirectory("hot").toFile(), b64(k.getPublic().getEncoded()), emb);
		String m2 = manifest(2, dex, asset("a.txt", shared) + "," + asset("b.txt", own));
		// 2.json and 3.json hold the same text, whose version is 2. 4.json is signed by another
		// key, and 5.json is validly signed.
		Files.write(new File(st.mDir, "2.json").toPath(), seal(k, m2));
		Files.write(new File(st.mDir, "3.json").toPath(), seal(k, m2));
		Files.write(new File(st.mDir, "4.json").toPath(), seal(keys(), m2.replace("version:2", "version:4")));
		Files.write(new File(st.mDir, "5.json").toPath(), seal(k, m2.replace("version:2", "version:5")));
		assertNull(st.manifest(3)); // a manifest filed under another version
		assertNull(st.manifest(4)); // not signed with the key
		BundleManifest m = st.manifest(2);
		// Only the dex and the asset that is not shared are missing. The shared one is found
		// through the embedded manifest.
		assertEquals(new HashSet<>(Arrays.asList(Harness.sha256(dex), Harness.sha256(own))), st.missing(m));
		assertFalse(st.intact(m));
		Files.write(st.dexFile(m).toPath(), dex);
		Files.write(st.blob(Harness.sha256(own)).toPath(), own);
		assertTrue(st.missing(m).isEmpty());
		assertTrue(st.intact(m));
		// "dexX" has the same length as "dex2", so intact going false shows it compares the hash,
		// not just the size.
		Files.write(st.dexFile(m).toPath(), "dexX".getBytes());
		assertFalse(st.intact(m));
		// A blob that no manifest names.
		Files.write(st.blob("ff".repeat(32)).toPath(), own);
		// Keeping only version 2 deletes 3.json, 4.json and 5.json and the unnamed blob, but keeps
		// the blob and dex that version 2 uses.
		st.prune(Collections.singleton(2));
		assertEquals(Collections.singletonList("2.json"), Arrays.asList(st.mDir.list()));
		// The dex is not listed among the blobs, yet still exists, so dexFile lies outside
		// blobDir.
		assertEquals(Collections.singletonList(Harness.sha256(own)), Arrays.asList(st.blobDir.list()));
		assertTrue(st.dexFile(m).exists());
	}

	/**
	 * The throwable's only frame is in className, letting a test choose where an exception, or its
	 * cause, seems to come from.
	 */
	static Throwable thrownAt(String className, Throwable cause) {
		Throwable t = new RuntimeException(cause);
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement(className, "m", null, 1) });
		return t;
	}

	@Test
	public void trialBlameLooksAtTheInnermostCauseAndItsFirstKnownFrame() {
		// Only the innermost cause counts: the outer frame is in java.util, but the inner one is
		// in the game, so the bundle is blamed.
		assertTrue(TrialBlame.fromBundle(thrownAt("java.util.ArrayList", thrownAt("de.obnoro.game.Level", null))));
		// Here the innermost cause has only a java.util frame, so the bundle is not blamed even
		// though the outer frame is in the game.
		assertFalse(TrialBlame.fromBundle(thrownAt("de.obnoro.game.Level", thrownAt("java.util.ArrayList", null))));
		// Frames in the starter or in android.* are not the bundle's, while a
		// com.github.czyzby.lml frame is counted as the bundle's.
		assertFalse(TrialBlame.fromBundle(thrownAt("de.obnoro.quarry.AndroidLauncher", null)));
		assertFalse(TrialBlame.fromBundle(thrownAt("android.os.Looper", null)));
		assertTrue(TrialBlame.fromBundle(thrownAt("com.github.czyzby.lml.Parser", null)));
		// A SecurityException cause or an OutOfMemoryError counts as environmental, and an
		// IllegalStateException cause does not.
		assertTrue(TrialBlame.environmental(new RuntimeException(new SecurityException())));
		assertTrue(TrialBlame.environmental(new OutOfMemoryError()));
		assertFalse(TrialBlame.environmental(new RuntimeException(new IllegalStateException())));
	}

	/** a guard over stored versions that are all intact, with embedded version 5 */
	static CrashGuard guard(String state, Integer... stored) throws Exception {
		Set<Integer> versions = new HashSet<>(Arrays.asList(stored));
		BundleManifest emb = parse(manifest(5, "e".getBytes(), ""), true);
		// A null state string gives CrashGuard no saved state. The store returns a manifest only
		// for the listed versions and null for others, and reports every manifest intact.
		return new CrashGuard(state == null ? null : HotState.fromJson(new JSONObject(state)), emb, new CrashGuard.Store() {
			@Override
			public BundleManifest manifest(int v) {
				try {
					return versions.contains(v) ? parse(HotRulesTest.manifest(v, "d".getBytes(), ""), false) : null;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public boolean intact(BundleManifest m) {
				return true;
			}
		}, 1, BuildConfig.PLATFORM_ABI);
	}

	@Test
	public void bootRepairsTheSavedState() throws Exception {
		// running:true with a trial means the last run ended abnormally, and the resume point has
		// already been seen once (attempts 1).
		CrashGuard g = guard("{active:7,lkg:6,running:true,trial:{chain:[7]},resume:{inGame:true,attempts:1}}", 6, 7);
		assertEquals(7, g.boot().version); // the first abnormal end of a trial is only counted
		assertEquals(1, g.state.trial.abnormalEnds);
		assertEquals(2, g.state.resume.get("attempts"));
		// This keeps the next boot from seeing another abnormal end, so only the resume counter
		// moves.
		g.state.running = false;
		g.boot();
		assertNull(g.state.resume); // dropped on the third boot that finds it
		// a newer embedded bundle resets active and lkg and drops the trial, unless it is bad
		g = guard("{active:3,lkg:3,trial:{chain:[3]}}", 3);
		assertTrue(g.boot().embedded);
		assertEquals(Arrays.asList(5, 5, false), Arrays.asList(g.state.active, g.state.lkg, g.state.inTrial()));
		// A stored active 7, newer than embedded 5, stays active, while the older lkg 3 is raised
		// to 5.
		g = guard("{active:7,lkg:3}", 3, 7);
		assertEquals(7, g.boot().version);
		assertEquals(5, g.state.lkg);
		// Because 5 is in bad, the embedded bundle does not replace stored 3.
		g = guard("{active:3,lkg:3,bad:[5]}", 3);
		assertEquals(3, g.boot().version);
		// an unusable stored version is marked bad, or its trial rolled back; an unusable lkg falls to the embedded one
		g = guard("{active:8,lkg:7}");
		assertTrue(g.boot().embedded);
		assertTrue(g.isBad(8));
		// Active 8 is absent during a trial, so the whole chain 7 and 8 is marked bad. Boot falls
		// back to lkg 6, and fallbackFrom records 8.
		g = guard("{active:8,lkg:6,trial:{chain:[7,8]}}", 6);
		assertEquals(6, g.boot().version);
		assertEquals(new HashSet<>(Arrays.asList(7, 8)), g.state.bad);
		assertEquals(8, g.state.fallbackFrom);
		assertTrue(guard(null).boot().embedded);
	}

	@Test
	public void applyStartsOrExtendsTheTrialAndAFailedAutosaveRollsBack() throws Exception {
		CrashGuard g = guard("{active:5,lkg:5}");
		// With no trial running, apply starts one with chain [6] and snapshot "base".
		g.apply(6, "base");
		g.state.trial.fails = 1;
		// A second apply during the trial extends the chain but keeps the first snapshot and
		// resets fails to 0.
		g.apply(7, "later");
		assertEquals(Arrays.asList(6, 7), g.state.trial.chain);
		assertEquals(Arrays.asList("base", 0, 7), Arrays.asList(g.state.trial.baseSnapshot, g.state.trial.fails, g.state.active));
		g.gameLoaded(Collections.singletonMap("slot", 1));
		// A failed autosave during the trial returns true and rolls back: active returns to lkg 5,
		// and fallbackFrom records 7.
		assertTrue(g.autosaved(false));
		assertEquals(Arrays.asList(5, 7), Arrays.asList(g.state.active, g.state.fallbackFrom));
		assertNull(g.state.resume); // no "inGame": no resume point
		// No trial is left after the rollback, so a later autosave reports nothing to roll back.
		assertFalse(g.autosaved(true));
	}
}
