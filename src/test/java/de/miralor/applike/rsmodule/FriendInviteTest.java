/*
 * Tests ALNativeFriendInviteHelper's invite features: the QR code image written for a hash,
 * rejection when the text is too long for a QR code, and the share chooser with formatted text.
 * The image is checked by reading it back from the resolved file URI and decoding it with ZXing.
 */
package de.miralor.applike.rsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;

import org.junit.Test;

public class FriendInviteTest extends ModuleTestBase {

    @Test
    public void savesQrCodeOfHashAsJpeg() throws Exception {
        // The promise resolves with a file URI string, whose path is opened directly.
        module(ALNativeFriendInviteHelper.class).createQRCodeForFacebook("hash42", promise());
        String path = Uri.parse((String) result()).getPath();
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(head);
        }
        // The first three bytes must be FF D8 FF, the marker every JPEG file starts with.
        assertEquals(0xFFD8FF, ((head[0] & 0xFF) << 16) | ((head[1] & 0xFF) << 8) | (head[2] & 0xFF));
        Bitmap image = BitmapFactory.decodeFile(path);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Decoding the pixels with ZXing shows that the code holds the hash with "facebook"
        // appended.
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("hash42facebook", new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void rejectsWhenHashIsTooLongForQrCode() throws Exception {
        // 3000 characters exceed what a QR code can hold, so the promise must be rejected.
        module(ALNativeFriendInviteHelper.class).createQRCodeForFacebook("x".repeat(3000), promise());
        assertEquals("rejected", result());
    }

    @Test
    public void sharesFormattedInviteThroughChooser() {
        // The template is filled with the amount first and then the code, so 1.5 becomes 1.50 and
        // the code is ab.
        module(ALNativeFriendInviteHelper.class).shareAffiliateLink("ab", 1.5, "AppFlame", "Earn %.2f, code %s", "invite");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser as EXTRA_INTENT and carries the text and the
        // subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertEquals("Earn 1.50, code ab", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("AppFlame", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
