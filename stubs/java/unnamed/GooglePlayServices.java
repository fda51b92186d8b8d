package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Play services availability API, a device service this project does not have.
 * Play services count as available when their package is installed on the device.
 */
public enum GooglePlayServices {
    INSTANCE;

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /**
     * Missing (1), update required (2) and disabled (3) can be resolved by the user.
     */
    public boolean isUserResolvableError(int error) {
        return error >= 1 && error <= 3;
    }

    public Dialog getErrorDialog(Activity activity, int error, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services (error " + error + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
