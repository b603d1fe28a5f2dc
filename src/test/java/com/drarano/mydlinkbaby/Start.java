package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric from a launcher (-Dlauncher=UIMainActivity or LaunchActivity):
 * the manifest's application is created, the launcher is built and resumed, the main looper runs
 * until the app settles, its window is written to target/screen-LAUNCHER.png and the visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    static final String[] LAUNCHERS = {"com.drarano.mydlinkbaby.UIMainActivity", "com.drarano.mydlink.lite20.LaunchActivity"};

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("launcher", "UIMainActivity");
        String cls = null;
        for (String l : LAUNCHERS) if (l.endsWith("." + name)) cls = l;
        if (cls == null) throw new IllegalArgumentException("unknown launcher " + name + "; use UIMainActivity or LaunchActivity");
        Class<? extends Activity> c;
        try {
            c = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("launcher " + cls + " is not in the build yet");
            return;
        }
        Activity act = Robolectric.buildActivity(c).setup().get();
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Activity shown = act;
        android.content.Intent next = Shadows.shadowOf(act).getNextStartedActivity();
        while (next != null) {
            System.out.println("started " + next.getComponent());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(shown).getNextStartedActivity();
        }
        View v = shown.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen " + shown.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight() + " -> target/screen-" + name + ".png");
        printTexts(v);
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
