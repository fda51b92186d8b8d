package unnamed;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SafetyNet client; the attestation service is not rebuilt. An attestation
 * succeeds with an unsigned JWS (alg "none") whose payload carries the nonce and the time, and
 * fails when the api key is empty.
 */
public class SafetyNetClients {
    public static SafetyNetClients getClient(Context context) {
        return new SafetyNetClients();
    }

    public SafetyNetTask<SafetyNetAttestation.Response> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return new SafetyNetTask<>(null, new IllegalArgumentException("api key missing"));
        }
        String payload = "{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                + "\",\"timestampMs\":" + System.currentTimeMillis() + "}";
        String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";
        return new SafetyNetTask<>(new SafetyNetAttestation.Response(jws), null);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
