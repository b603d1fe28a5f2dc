/*
 * Runs as a single JUnit test, either from the build or through main, which exits with 0 on
 * success and 1 otherwise. run first calls startStandins, which starts each server on a free port
 * and publishes the port in system properties for the app to read. It then grants the app's
 * permissions, registers each manifest service for binding through hostServices, and steps through
 * the screens and dialogs until nothing changes. The servers and the camera's number are kept in
 * public static fields so other code can reuse them and stop them with stopStandins. firstButton
 * and printTexts walk the view tree depth first and skip invisible subtrees.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.ConfigCdnStandin;
import standin.RelayStandin;
import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;

/**
 * Starts the app under Robolectric from a launcher (-Dlauncher=UIMainActivity or LaunchActivity):
 * the manifest's application is created, the launcher is built and resumed, the main looper runs
 * until the app settles, its window is written to target/screen-LAUNCHER.png and the visible texts are printed.
 * The stand-ins of the cameras and servers (stubs/standin) are started first on 127.0.0.1 and the
 * app's settings (system properties) point at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = com.drarano.mydlink.lite20.PortalWebViewShadow.class)
public class Start {
    /**
     * The account that startStandins adds to the StandinCloud and prints.
     */
    static final String DEMO_EMAIL = "demo@example.com";
    static final String DEMO_PASSWORD = "Demo1234";
    /**
     * Fully qualified launcher classes: run matches -Dlauncher against the part after the last
     * dot.
     */
    static final String[] LAUNCHERS = {"com.drarano.mydlinkbaby.UIMainActivity", "com.drarano.mydlink.lite20.LaunchActivity"};

    public static void main(String[] args) {
        // JUnitCore runs this class's one test outside a build; the process exit code reports the
        // result.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The stand-ins the start runs and the camera's mydlink number, for the tests that start as it does. */
    public static StandinCamera camera;
    /**
     * The DCP peer is attached to the camera and, once the cloud runs, to the cloud as well.
     */
    public static StandinDcpPeer dcp;
    public static StandinCloud cloud;
    public static String number;
    static ConfigCdnStandin cdn;
    static RelayStandin relay;

    /** Starts the stand-ins and points the app's settings at them. */
    public static void startStandins() throws Exception {
        // The password comes from the standin.camera.password property and has an empty default.
        camera = new StandinCamera();
        camera.setPassword(System.getProperty("standin.camera.password", ""));
        camera.setAacAudio(Start.class.getResourceAsStream("/tone500.aac").readAllBytes()); // its microphone: a 500 Hz tone
        // start(0) returns the port the camera actually listens on, and that value is published
        // below; discovery gets a port of its own.
        int cameraPort = camera.start(0);
        int discoveryPort = camera.startDiscovery(0);
        // The discovery address, the setup address and the HTTP port all point at this one camera.
        System.setProperty("babycam.discovery.address", "127.0.0.1:" + discoveryPort);
        System.setProperty("babycam.setupap.address", "127.0.0.1:" + cameraPort);
        System.setProperty("camera.http.port", String.valueOf(cameraPort));
        // The MAC and the model are read back from the camera's info.cgi, so the DCP peer and the
        // cloud device carry the camera's own identity.
        String mac = camera.get("/common/info.cgi", "macaddr");
        String model = camera.get("/common/info.cgi", "model");
        dcp = new StandinDcpPeer(mac, model, camera.getPassword());
        dcp.attach(camera);
        System.setProperty("dcp.address", "127.0.0.1");
        System.setProperty("dcp.port", String.valueOf(dcp.start(0)));

        cloud = new StandinCloud();
        cloud.start(0);
        // The cloud has to be started before the peer is attached to it.
        dcp.attach(cloud);
        cloud.addAccount(DEMO_EMAIL, DEMO_PASSWORD);
        // addDevice returns the device's number as a string; the relay calls below parse it with
        // Integer.parseInt, which throws NumberFormatException if the string is not a decimal int.
        number = cloud.addDevice(mac, model, camera.get("/common/info.cgi", "version"));
        // The cloud reports the camera at the camera's own port and with its password.
        cloud.setDeviceAddress(number, "127.0.0.1", cameraPort, camera.getPassword());
        // The API site and every web page setting point at the same cloud URL.
        System.setProperty("openapi.site", cloud.url());
        System.setProperty("mydlink.web.content", cloud.url());
        System.setProperty("mydlink.web.account", cloud.url());
        System.setProperty("mydlink.web.help", cloud.url());

        cdn = new ConfigCdnStandin();
        cdn.start(0);
        // The asset is read by a path relative to the working directory, so the run must start
        // from the project root; only the pages changed below differ from it.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/cfg_devices.json")), StandardCharsets.UTF_8));
        config.getJSONObject("Config").getJSONObject("web_pages").put("news", cloud.url() + "/news.json") // the web content host's feed
                .put("privacy", cloud.url() + "/privacy.html").put("privacy_cn", cloud.url() + "/privacy.html"); // and its privacy page
        cdn.setConfig(config.toString());
        cloud.addNews("2026-12-01", "Baby camera tips", cloud.url() + "/help/tips.html");
        // The app reads its config from this path on the cdn, and the portal URL points at the
        // same server.
        System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
        System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
        cdn.setPortalRedirect("http://www.portal.example/home");

        relay = new RelayStandin();
        // The relay is started without a port, and its HTTP port is read back afterwards.
        relay.start();
        relay.register(Integer.parseInt(number), mac, "127.0.0.1");
        // what the tunnel server reports of the camera: on this machine, its one HTTP port in every entry
        relay.setInfo(Integer.parseInt(number), "local_ip", "127.0.0.1");
        // The same port is listed four times: for a camera port of 40123 the string is
        // 40123,40123,40123,40123.
        relay.setInfo(Integer.parseInt(number), "http_ports", cameraPort + "," + cameraPort + "," + cameraPort + "," + cameraPort);
        System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
        System.out.println("stand-ins: camera " + model + " " + mac + " on 127.0.0.1:" + cameraPort + " (mydlink no " + number
                + "), cloud " + cloud.url() + " (account " + DEMO_EMAIL + " / " + DEMO_PASSWORD + "), config " + cdn.url()
                + ", relay 127.0.0.1:" + relay.getHttpPort());
    }

    /** Stops the stand-ins and clears the settings startStandins set. */
    public static void stopStandins() {
        // Clears the twelve properties that startStandins sets, one for one, so none stays set in
        // the JVM after the run.
        for (String p : new String[] {"babycam.discovery.address", "babycam.setupap.address", "camera.http.port", "dcp.address", "dcp.port", "openapi.site",
                "mydlink.web.content", "mydlink.web.account", "mydlink.web.help", "mydlink.config.url", "mydlink.portal.url", "mydlink.relay.host"})
            System.clearProperty(p);
        // startStandins must have run first: otherwise the fields are null and the first stop
        // throws NullPointerException.
        camera.stop();
        dcp.stop();
        cloud.stop();
        cdn.stop();
        relay.stop();
    }

    @Test
    public void run() throws Exception {
        startStandins();
        // With no -Dlauncher property, UIMainActivity is used.
        String name = System.getProperty("launcher", "UIMainActivity");
        String cls = null;
        // Suffix match on a dot plus the name: UIMainActivity matches only the first entry and
        // LaunchActivity only the second; if two entries matched, the last would win.
        for (String l : LAUNCHERS) if (l.endsWith("." + name)) cls = l;
        if (cls == null) throw new IllegalArgumentException("unknown launcher " + name + "; use UIMainActivity or LaunchActivity");
        Class<? extends Activity> c;
        // A launcher class missing from the classpath ends the test early, and it counts as passed
        // without showing any screen.
        try {
            c = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("launcher " + cls + " is not in the build yet");
            return;
        }
        // Services are registered before the launcher is built, so a bind made while the screen is
        // created already gets a binder.
        hostServices();
        // the user accepts the system's permission prompts
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is laid out before the loop.
        Activity shown = Robolectric.buildActivity(c).setup().get();
        Dialog answered = null;
        // runs until nothing new has happened for 3 s (at most 60 s), following each screen the app starts
        // and answering each dialog it shows with the dialog's first button, as a user goes on
        for (int quiet = 0, i = 0; quiet < 30 && i < 600; quiet++, i++) {
            // idle runs the tasks queued on the main looper; the sleep gives work off the main
            // thread time to post more.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            // Only the screen shown last is asked for a started activity; the new one is built
            // with its intent and replaces shown, and the old one is left as it is.
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started " + next.getComponent());
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                quiet = 0;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // answered keeps the dialog already handled so it is not tapped again in later rounds;
            // a dialog that is not showing is ignored.
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
                Button button = firstButton(dialog.getWindow().getDecorView());
                // A dialog with no plain button has its texts printed but stays up.
                if (button != null) {
                    System.out.println("tap: " + button.getText());
                    button.performClick();
                }
                quiet = 0;
            }
        }
        View v = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The folder and the file are relative to the working directory.
        new java.io.File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screen-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen " + shown.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight() + " -> target/screen-" + name + ".png");
        printTexts(v);
    }

    /** Lets bindService hand each of the app's services' own binder to its caller, as the system does. */
    static void hostServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_SERVICES fills info.services from the manifest; each service is created once here,
        // and the binder from its onBind is registered for an intent that names its class.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo si : info.services) {
            // Class.forName throws if the manifest names a service class that is not on the
            // classpath.
            Class<? extends Service> type = Class.forName(si.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Depth first in child order: returns the first visible Button that is not a CompoundButton,
     * so check boxes, switches and radio buttons are skipped; an invisible or gone view hides its
     * whole subtree; null if there is none.
     */
    static Button firstButton(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button && !(v instanceof android.widget.CompoundButton)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = firstButton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Same walk as firstButton: prints every visible TextView with text, and since Button and
     * EditText extend TextView, their texts print too.
     */
    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
