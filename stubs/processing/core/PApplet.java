/*
 * Stand-in for Processing for Android's processing.core.PApplet, which no registry here serves.
 * A plain host that runs a sketch: PFragment hands it its activity and surface view, a frame loop
 * on the main looper runs setup() once and then draw() about 60 times a second, and the screen is
 * the frame PImage g that image() and rect() draw into and the surface view shows.
 * Only the members that this app calls.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class PApplet {
    public static final int ARGB = 2;
    public static final int LANDSCAPE = 2;
    public static final int BLEND = 1, ADD = 2, MULTIPLY = 128;

    public int width, height, displayWidth, displayHeight;
    public int mouseX, mouseY;
    public boolean mousePressed;
    /** The screen: what image() and rect() draw into and the surface view shows. */
    public PImage g;

    private Activity activity;
    private View surface;
    private final long millisOffset = SystemClock.uptimeMillis();
    private int fillColor = 0xFFFFFFFF, strokeColor = 0xFF000000;
    private float strokeWeight = 1;
    private boolean setupDone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameLoop = new Runnable() {
        public void run() {
            if (setupDone) {
                draw();
            } else {
                setupDone = true;
                setup();
            }
            surface.invalidate();
            handler.postDelayed(this, 16);
        }
    };

    /** Called by PFragment: the sketch gets its activity, surface and display, then settings(). */
    public void initSurface(Activity activity, View surface) {
        this.activity = activity;
        this.surface = surface;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        settings();
    }

    public Activity getActivity() {
        return activity;
    }

    public void settings() {
    }

    public void setup() {
    }

    public void draw() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        handler.post(frameLoop);
    }

    public void onPause() {
        handler.removeCallbacks(frameLoop);
    }

    public boolean surfaceTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        mouseX = (int) me.getX(0);
        mouseY = (int) me.getY(0);
        mousePressed = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return true;
    }

    /** The screen's size: a new, empty frame. */
    public void size(int w, int h) {
        width = w;
        height = h;
        g = new PImage(w, h);
    }

    public void orientation(int which) {
        activity.setRequestedOrientation(which == LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public int millis() {
        return (int) (SystemClock.uptimeMillis() - millisOffset);
    }

    /** An int of 0 to 255 with no alpha is grey, as in Processing; anything else is ARGB. */
    public int color(int c) {
        return (c & 0xFF000000) == 0 && c <= 255 ? 0xFF000000 | c * 0x010101 : c;
    }

    public void stroke(int c) {
        strokeColor = color(c);
    }

    public void strokeWeight(float weight) {
        strokeWeight = weight;
    }

    public void fill(float r, float g, float b) {
        fillColor = 0xFF000000 | (int) r << 16 | (int) g << 8 | (int) b;
    }

    /** Fills the rectangle, then draws its outline strokeWeight pixels wide inside its edge. */
    public void rect(float x, float y, float w, float h) {
        g.fill((int) x, (int) y, (int) w, (int) h, fillColor);
        int s = (int) strokeWeight;
        if (s > 0) {
            g.fill((int) x, (int) y, (int) w, s, strokeColor);
            g.fill((int) x, (int) (y + h) - s, (int) w, s, strokeColor);
            g.fill((int) x, (int) y, s, (int) h, strokeColor);
            g.fill((int) (x + w) - s, (int) y, s, (int) h, strokeColor);
        }
    }

    public void image(PImage img, float x, float y, float w, float h) {
        g.blend(img, 0, 0, img.width, img.height, (int) x, (int) y, (int) w, (int) h, BLEND);
    }

    /** Reads a picture from the app's assets; null, as in Processing, when it can't. */
    public PImage loadImage(String filename) {
        try (InputStream in = activity.getAssets().open(filename)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            PImage img = new PImage(bitmap.getWidth(), bitmap.getHeight());
            bitmap.getPixels(img.pixels, 0, img.width, 0, 0, img.width, img.height);
            return img;
        } catch (IOException e) {
            println("Could not load " + filename + ": " + e);
            return null;
        }
    }

    public PImage createImage(int w, int h, int format) {
        return new PImage(w, h);
    }

    public static int parseInt(float what) {
        return (int) what;
    }

    /** 0 for text that is no number. */
    public static int parseInt(String what) {
        try {
            return Integer.parseInt(what);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float parseFloat(int what) {
        return what;
    }

    public static float sqrt(float n) {
        return (float) Math.sqrt(n);
    }

    public static float sq(float n) {
        return n * n;
    }

    public static int round(float n) {
        return Math.round(n);
    }

    public float random(float high) {
        return (float) (Math.random() * high);
    }

    /** Keeps empty parts, so "a  b " gives "a", "", "b", "". */
    public static String[] split(String value, char delim) {
        return value.split(Pattern.quote(String.valueOf(delim)), -1);
    }

    public static String[] concat(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static void println(String what) {
        System.out.println(what);
    }

    /** A desktop launch: on Android the launcher starts MainActivity instead, so nothing runs here. */
    public static void main(String[] args) {
    }
}
