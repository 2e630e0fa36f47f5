package de.obnoro.quarry.hot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification of a signed envelope: the signature over the payload is checked before the payload is
 * parsed. Uses its own Base64 decoder instead of a platform one.
 */
public final class BundleVerifier {
    private BundleVerifier() {
    }

    /**
     * Opens the envelope: on any failure nothing from the blob is returned.
     *
     * @return the payload — only what came out verified
     */
    public static JSONObject open(byte[] envelope, String b64Key) throws VerifyException {
        byte[] payload, sig;
        try {
            JSONObject env = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
            payload = Base64.decode(env.getString("payload"));
            sig = Base64.decode(env.getString("sig"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new VerifyException("format");
        }
        // The signature is checked over the raw payload bytes before they are parsed, so
        // unverified bytes never reach the payload JSON parser.
        try {
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(b64Key)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(payload);
            if (!v.verify(sig))
                throw new VerifyException("signature");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new VerifyException("signature");
        }
        try {
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new VerifyException("format");
        }
    }

    public static class VerifyException extends Exception {
        public final String reason; // For the log: "format" | "signature"

        public VerifyException(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /** RFC-4648-Base64-Decoder, whitespace tolerant; decoding stops at the first '='. */
    static final class Base64 {
        static byte[] decode(String s) {
            s = s.replaceAll("\\s", "");
            // Length is checked after whitespace removal, so padding is required: "QQ==" passes,
            // "QQ" does not.
            if (s.length() % 4 != 0)
                throw new IllegalArgumentException("base64 length");
            ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
            int acc = 0, bits = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '=')
                    break; // padding ends the stream
                int v =
                        c >= 'A' && c <= 'Z' ? c - 'A'
                      : c >= 'a' && c <= 'z' ? c - 'a' + 26
                      : c >= '0' && c <= '9' ? c - '0' + 52
                      : c == '+' ? 62
                      : c == '/' ? 63 : -1;
                if (v < 0)
                    throw new IllegalArgumentException("base64 char");
                // Each char adds 6 bits, and a byte is written once 8 are buffered. For "QUJD", 24
                // bits give the three bytes 'A', 'B', 'C'. acc is never masked and wraps on long
                // input, but only its low bits are read.
                acc = acc << 6 | v;
                bits += 6;
                if (bits >= 8)
                    out.write(acc >> (bits -= 8) & 0xFF);
            }
            return out.toByteArray();
        }
    }
}
