package processing.tomaware.magneticboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import processing.core.PImage;

/**
 * The start: Android's part, played by Robolectric. Starts MainActivity on a landscape display
 * (system property qualifiers, by default w1280dp-h720dp-land-mdpi) and plays the script that the
 * system property script names, one step a line:
 * <pre>
 * wait MS              frames run for MS ms of the app's clock, and as long in real time
 * down X Y [X Y ...]   fingers touch the app's surface; move X Y [X Y ...] moves them; up lifts them
 * shot FILE            writes the screen (the frame that the app drew) as a PNG
 * restart              destroys the activity and starts a new one on the same app data
 * </pre>
 * With no script it waits 3000 ms and writes target/screen.png. What the app prints comes through.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<MainActivity> controller;
    static MagneticBoard board;
    static float[] fingers = new float[0];
    static long downTime;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        List<String> steps = script.isEmpty() ? List.of("wait 3000", "shot target/screen.png")
                                              : Files.readAllLines(Paths.get(script));
        start();
        for (String step : steps) {
            String[] words = step.trim().split("\\s+");
            float[] xy = new float[words.length - 1];
            for (int i = 1; i < words.length && !words[0].equals("shot"); i++) xy[i - 1] = Float.parseFloat(words[i]);
            switch (words[0]) {
                case "wait":
                    frames((int) xy[0], true);
                    break;
                case "down":
                    down(xy);
                    break;
                case "move":
                    touch(MotionEvent.ACTION_MOVE, xy);
                    break;
                case "up":
                    up();
                    break;
                case "shot":
                    shot(words[1]);
                    break;
                case "restart":
                    controller.pause().stop().destroy();
                    start();
                    break;
                default:
                    if (!words[0].isEmpty()) throw new IllegalArgumentException("unknown step: " + step);
            }
        }
    }

    static MagneticBoard start() {
        return start(System.getProperty("qualifiers", "w1280dp-h720dp-land-mdpi"));
    }

    /** Starts MainActivity as Android does on that display; gives the board that it hands to Processing. */
    static MagneticBoard start(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        board = (MagneticBoard) controller.get().sketch;
        return board;
    }

    /** Runs the app's frames for ms of its clock; with realTime, as long in real time too. */
    static void frames(int ms, boolean realTime) throws InterruptedException {
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (realTime) Thread.sleep(16);
        }
    }

    /** One finger down and up again, a few frames each. */
    static void tap(float x, float y) throws InterruptedException {
        down(x, y);
        frames(50, false);
        up();
        frames(50, false);
    }

    /** The first finger goes down, then each further one. */
    static void down(float... xy) {
        downTime = SystemClock.uptimeMillis();
        for (int n = 1; n <= xy.length / 2; n++) {
            touch(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                  Arrays.copyOf(xy, 2 * n));
        }
    }

    /** The last finger lifts first. */
    static void up() {
        for (int n = fingers.length / 2; n >= 1; n--) {
            touch(n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                  Arrays.copyOf(fingers, 2 * n));
        }
    }

    /** One touch event, fingers at x0 y0 x1 y1 ..., as the window hands it to the app's views. */
    static void touch(int action, float... xy) {
        fingers = xy;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, properties, coords,
                                               0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Writes the screen as a PNG. */
    static void shot(String file) throws Exception {
        PImage g = board.g;
        BufferedImage image = new BufferedImage(g.width, g.height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, g.width, g.height, g.pixels, 0, g.width);
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        ImageIO.write(image, "png", out);
        System.out.println("shot " + file);
    }
}
