/*
 * Tests UpdateClient's parsing of the update index, its download to a file, and its file check,
 * using index JSON built by a helper. A local Harness serves the files for download, and each
 * failure is matched on the reason the exception carries.
 */
package de.obnoro.quarry.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.obnoro.quarry.Harness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateClientTest {
	/**
	 * A well-formed lowercase hash that matches none of the bodies used, for cases that must fail
	 * on sha256.
	 */
	static final String SHA = "ab".repeat(32);

	/**
	 * versionCode 150 is above the client's 140. The English changelog is empty, so the German one
	 * is used.
	 */
	static String index(String sha, long size, String apkUrl) {
		return "{\"versionCode\":150,\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\"" + sha + "\",\"size\":" + size
			+ ",\"changelog\":{\"de\":\"Neu\",\"en\":\"\"}}";
	}

	@Test
	public void parseRefusesWhatCannotBeTrusted() throws Exception {
		UpdateClient client = new UpdateClient("https://updates.example/", 140);
		// An upper-case hash is accepted and stored lowercased.
		UpdateClient.Index i = client.parse(index(SHA.toUpperCase(), 5, "a.apk"));
		assertEquals(SHA, i.sha256);
		// A relative apkUrl is resolved against the base URL.
		assertEquals("https://updates.example/a.apk", i.apkUrl.toString());
		assertEquals("Neu", i.changelog(false)); // German when the English text is empty
		// Refused cases: a short hash, size 0, a size just over MAX_APK_SIZE, another host,
		// another port, plain http, and missing fields.
		String[] refused = { index("abc", 5, "a.apk"), index(SHA, 0, "a.apk"), index(SHA, UpdateClient.MAX_APK_SIZE + 1, "a.apk"),
			index(SHA, 5, "https://other.example/a.apk"), index(SHA, 5, "https://updates.example:8443/a.apk"),
			index(SHA, 5, "http://updates.example/a.apk"), "{\"sha256\":\"" + SHA + "\"}" };
		for (String json : refused)
			try {
				client.parse(json);
				fail(json);
			} catch (IOException expected) {
			}
	}

	@Test
	public void downloadChecksSizeAndSha256AndStopsOnCancel() throws Exception {
		try (Harness host = new Harness()) {
			byte[] body = "the apk's bytes".getBytes();
			host.put("a.apk", body);
			UpdateClient client = new UpdateClient("https://updates.example/", 140);
			File dst = new File(host.dir, "dst.apk"), part = new File(host.dir, "dst.apk.part");
			String sha = Harness.sha256(body);
			// The cases are size one short, size one over, a wrong hash, and correct data whose
			// progress callback returns false, which must throw Cancelled.
			Object[][] cases = { { sha, body.length - 1, "size" }, { sha, body.length + 1, "size" }, { SHA, body.length, "sha256" },
				{ sha, body.length, null } };
			for (Object[] k : cases) {
				UpdateClient.Index idx = client.parse(index((String) k[0], (Integer) k[1], "a.apk"));
				try {
					client.download(idx, dst, k[2] == null ? (done, total) -> false : null);
					fail();
				} catch (UpdateClient.VerifyException e) {
					assertEquals(k[2], e.reason);
				} catch (UpdateClient.Cancelled e) {
					assertEquals(null, k[2]);
				}
				// Every failed or cancelled download leaves neither the target file nor its
				// ".part" file.
				assertFalse(dst.exists() || part.exists());
			}
			long[] seen = new long[2];
			client.download(client.parse(index(sha, body.length, "a.apk")), dst, (done, total) -> {
				seen[0] = done;
				seen[1] = total;
				return true;
			});
			assertArrayEquals(body, Files.readAllBytes(dst.toPath()));
			// The last progress call reports done equal to total, both the body length.
			assertArrayEquals(new long[] { body.length, body.length }, seen);
		}
	}

	@Test
	public void verifyFileChecksSizeAndSha256() throws Exception {
		File f = File.createTempFile("apk", ".apk");
		Files.write(f.toPath(), "12345".getBytes());
		UpdateClient client = new UpdateClient("https://updates.example/", 140);
		UpdateClient.verifyFile(client.parse(index(Harness.sha256("12345".getBytes()), 5, "a.apk")), f);
		// verifyFile refuses a wrong hash for "sha256" and a size one too large for "size".
		for (Object[] k : new Object[][] { { SHA, 5, "sha256" }, { Harness.sha256("12345".getBytes()), 6, "size" } })
			try {
				UpdateClient.verifyFile(client.parse(index((String) k[0], (Integer) k[1], "a.apk")), f);
				fail();
			} catch (UpdateClient.VerifyException e) {
				assertEquals(k[2], e.reason);
			}
	}
}
