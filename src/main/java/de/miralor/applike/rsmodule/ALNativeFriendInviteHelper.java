package de.miralor.applike.rsmodule;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import unnamed.AppLogger;

/**
 * React Native module for sharing invite links and saving QR code images.
 */
public class ALNativeFriendInviteHelper extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "ALNativeFriendInviteHelper";
    }

    public ReactApplicationContext context;

    public ALNativeFriendInviteHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void createQRCodeForFacebook(String hash, Promise promise) {
      QRCodeWriter encoder = new QRCodeWriter();
      try  {
          // The encoded text is the hash followed by "facebook", on a 256 x 256 module grid.
          BitMatrix bitMatrix = encoder.encode(hash+"facebook", BarcodeFormat.QR_CODE, 256, 256);
          int w = bitMatrix.getWidth();
          int h = bitMatrix.getHeight();
          // The bitmap takes the matrix's reported size, which may differ from the requested 256.
          Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
          for (int x= 0; x<w; x++){
              for (int y = 0; y<h; y++){
                  // Set modules become black pixels and unset ones become white.
                  bitmap.setPixel(x,y,bitMatrix.get(x,y) ? Color.BLACK:Color.WHITE);
              }
          }
          ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
          String storageDir = cw.getFilesDir().getAbsolutePath() + File.separator +
                  "qr-codes";
          File folder = new File(storageDir);
          if(!folder.exists()) {
              folder.mkdir();
          }
          long timestamp = System.currentTimeMillis();
          // Files are named by milliseconds, so two calls in the same millisecond write to the
          // same file.
          File imageFile = new File(folder, timestamp + ".jpeg");

          try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
              // JPEG at quality 80. The QR code only needs to stay readable, not lossless.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
              fileOutputStream.flush();
          }
          Uri imageFileUri = Uri.fromFile(imageFile);
          String imagePath = imageFileUri.toString();
          promise.resolve(imagePath);

      } catch (Exception ex) {
          AppLogger.error("Exception while trying to share qr code on Facebook", null, ex, null);
          promise.reject(ex);
      }
        

    }

    @ReactMethod
    public void shareAffiliateLink(String
                                           hash, double commission, String appTitle, String inviteMessageTemplate, String contextName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The template gets commission first and hash second. For example, "Earn %.2f, code
            // %s" with 1.5 and "ab" gives "Earn 1.50, code ab".
            String shareBody = String.format(inviteMessageTemplate, commission, hash);
            // A new task is required because this context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The title gets the HTML-rendered text, while EXTRA_TEXT keeps the raw string.
            intent.putExtra(Intent.EXTRA_TITLE, Html.fromHtml(shareBody));
            intent.putExtra(Intent.EXTRA_SUBJECT, appTitle);
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // The chooser is what actually starts, so it needs its own NEW_TASK flag.
            context.startActivity(Intent.createChooser(intent, "choose").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(context, "App not found on device", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
