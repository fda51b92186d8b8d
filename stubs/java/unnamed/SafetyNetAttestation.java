package unnamed;

/**
 * Stand-in for the SafetyNet attestation response; the attestation service is not rebuilt.
 */
public class SafetyNetAttestation {
    public static class Response {
        private final String jwsResult;

        Response(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
