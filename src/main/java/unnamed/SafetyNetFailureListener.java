/*
 * After a failed attestation, the stored JWS value holds the exception's message, overwriting any
 * earlier token. The failure is logged too.
 */
package unnamed;

import android.app.Activity;

/**
 * Stores the attestation's failure in place of a JWS.
 */
public class SafetyNetFailureListener implements SafetyNetTask.OnFailureListener {
    private final Activity activity;

    public SafetyNetFailureListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        AppLogger.error("SafetyNet attestation failed", null, e, activity);
        ActiveAppStore.setJwsResult(activity, e.getMessage());
    }
}
