package unnamed;

import android.app.Activity;

/**
 * Stand-in for the Play services task of an attestation: it is complete when made, and hands its
 * result or failure to the listener of the matching kind.
 */
public class SafetyNetTask<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private final T result;
    private final Exception failure;

    SafetyNetTask(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public SafetyNetTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public SafetyNetTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
