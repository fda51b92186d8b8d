/*
 * On success, the attestation's JWS replaces any earlier value, including a stored failure
 * message.
 */
package unnamed;

import android.app.Activity;

/**
 * Stores the attestation's JWS.
 */
public class SafetyNetSuccessListener implements SafetyNetTask.OnSuccessListener<SafetyNetAttestation.Response> {
    private final Activity activity;

    public SafetyNetSuccessListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(SafetyNetAttestation.Response response) {
        ActiveAppStore.setJwsResult(activity, response.getJwsResult());
    }
}
