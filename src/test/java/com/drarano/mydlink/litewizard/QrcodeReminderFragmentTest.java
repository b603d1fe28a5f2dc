/*
 * Tests the wizard's QR-code reminder page: a host activity opens it as the first page, a click on
 * its right button must start ZXing's SCAN intent for a result, and the test hands back a scan
 * result as the scanner app would. A five-field code moves the wizard to PowerOnFragment and
 * stores the parsed values in the data manager. A code with too few fields keeps the page and
 * shows a dialog. setUp sets the static setup method and adds a camera before the host is built,
 * then registers the scanner app.
 */
package com.drarano.mydlink.litewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;

import com.drarano.mydlink.litewizard.model.QrCodeSettings;
import com.drarano.mydlinkbaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** "Set up by QR code?": the scan runs in the Barcode Scanner app through ZXing's IntentIntegrator; its result comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeReminderFragmentTest {

    /**
     * Runs WizardWalkTest.Host's first-page setup for its side effects, discards the page it
     * returns, and opens this page instead.
     */
    public static class Host extends WizardWalkTest.Host {
        @Override
        protected Fragment createFirstFragment() {
            super.createFirstFragment();
            return new QrcodeReminderFragment();
        }
    }

    private Host host;

    /**
     * Page changes go through the fragment manager, so pending transactions are run after the
     * looper.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.getFragmentManager().executePendingTransactions();
    }

    @Before
    public void setUp() {
        // Static value read by WizardWalkTest.Host; it must be set before the host is built.
        WizardWalkTest.setupMethod = "direct";
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A default CameraInfo has facing 0, the back camera.
        ShadowCamera.addCameraInfo(0, back);
        host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        // the Barcode Scanner app is installed
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // With a handler for the SCAN intent and its default category, IntentIntegrator starts
        // this scanner instead of offering to install one.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    private Intent scan(String text) {
        // btnRight is the page's yes, and it must start a SCAN request for a result.
        host.getCurrentFragment().getView().findViewById(R.id.btnRight).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", text);
        result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // Delivers RESULT_OK with the two extras the scanner app returns, SCAN_RESULT and
        // SCAN_RESULT_FORMAT.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        return request.intent;
    }

    @Test
    public void scannedCodeOfAKnownCameraGoesToPowerOn() {
        // Five comma-separated fields: the model is upper-cased to DCS-825L, A1 is the hardware
        // id, and the fourth field, 135790, is stored unchanged as convertedFourthValue.
        scan("dcs-825l,A1,B0C554000001,135790,DCS-825L-1A2B");
        assertTrue(String.valueOf(host.getCurrentFragment()), host.getCurrentFragment() instanceof PowerOnFragment);
        QrCodeSettings qr = (QrCodeSettings) host.getDataManager().getData("QRCODE_SETTINGS");
        assertEquals("DCS-825L", qr.modelName);
        assertEquals("A1", qr.deviceId);
        assertEquals("135790", qr.convertedFourthValue);
        // OP_MODE becomes qrcode once a code is accepted.
        assertEquals("qrcode", host.getDataManager().getData("OP_MODE"));
    }

    @Test
    public void codeWithTooFewFieldsStaysAndTellsSo() {
        // Only three of the five fields.
        scan("DCS-825L,A1,B0C554000001");
        assertTrue(host.getCurrentFragment() instanceof QrcodeReminderFragment);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
