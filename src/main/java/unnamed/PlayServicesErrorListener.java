/*
 * Logs when the user cancels a Play services error dialog for the given activity. This listener
 * does nothing more on cancel.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public class PlayServicesErrorListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    public PlayServicesErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLogger.cinfo("Play services error dialog dismissed", activity);
    }
}
