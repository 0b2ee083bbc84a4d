/*
 * Drives the real MainActivity through Start's helpers. It checks the board by its state number,
 * its mask image and the drawn frame's pixels. Each test starts a fresh activity, mostly through
 * ready(), then feeds taps and strokes and runs frames on the app's clock alone. painted() maps a
 * screen point into the 800x450 mask and screen() reads the shown frame, so tests can check both
 * what was stored and what was drawn.
 */
package processing.tomaware.magneticboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static processing.tomaware.magneticboard.Start.down;
import static processing.tomaware.magneticboard.Start.frames;
import static processing.tomaware.magneticboard.Start.tap;
import static processing.tomaware.magneticboard.Start.touch;
import static processing.tomaware.magneticboard.Start.up;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start, pen, tools, slider, menu and screen change on a 1280x720 display: drawing area
 * x 194-1086, y 110-610, mask 800x450.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * ARGB values the tests compare screen pixels against.
     */
    static final int RED = 0xFFF01E1E, WHITE = 0xFFFFFFFF;

    /** Started and past the splash. */
    static MagneticBoard ready() throws InterruptedException {
        MagneticBoard board = Start.start();
        // 2500 ms covers the splash timeline that the first test pins down: state 1 for about two
        // seconds, then 2 during the wipe, and 10 by 2400 ms.
        frames(2500, false);
        assertEquals(10, board.state);
        return board;
    }

    /** The menu button tapped, and the wipe's frames run. */
    static void menu() throws InterruptedException {
        // The menu button's centre. One tap opens the menu and the next closes it, and the 400 ms
        // covers the wipe in either direction.
        tap(1184, 144);
        frames(400, false);
    }

    /** Whether the mask is painted where the screen's point lies. */
    static boolean painted(MagneticBoard board, int x, int y) {
        // The drawing area's 892x500 screen pixels are scaled into the 800x450 mask, with the row
        // truncated before it is multiplied by 800. Example (640,360): row 450*250/500 = 225,
        // column 800*446/892 = 400, index 225*800+400 = 180400. A non-zero lowest byte counts as
        // painted.
        return (board.Maska.pixels[450 * (y - 110) / 500 * 800 + 800 * (x - 194) / 892] & 0xff) != 0;
    }

    static int screen(MagneticBoard board, int x, int y) {
        // The frame is stored row by row, so the pixel at (x,y) sits at y*width+x.
        return board.g.pixels[y * board.g.width + x];
    }

    @Test
    public void startShowsTheSplashAndWipesItAfterTwoSeconds() throws InterruptedException {
        MagneticBoard board = Start.start();
        // The window must keep the screen on. The content's last child must hold the ad banner as
        // its first child.
        assertTrue((Start.controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = Start.controller.get().findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0) instanceof AdView);
        // At 50 ms the splash is up, with red at its top-left corner. It is still up at 1950 ms,
        // the wipe has begun by 2100 ms, and by 2400 ms the board is white with an empty mask.
        frames(50, false);
        assertEquals(1, board.state);
        assertEquals(RED, screen(board, 200, 115));
        frames(1900, false);
        assertEquals(1, board.state);
        frames(150, false);
        assertEquals(2, board.state);
        frames(300, false);
        assertEquals(10, board.state);
        assertEquals(WHITE, screen(board, 200, 115));
        for (int p : board.Maska.pixels) assertEquals(0, p & 0xff);
    }

    @Test
    public void theSplashAndMenuFollowTheDevicesLanguage() throws InterruptedException {
        // Each pair is a device language and the suffix of the images expected for it. Slovak
        // falls back to the Czech images, Russian uses "rus", and Japanese falls back to English.
        String[][] cases = {{"cs", "cs"}, {"sk", "cs"}, {"de", "de"}, {"pl", "pl"}, {"ru", "rus"}, {"ja", "en"}};
        for (String[] c : cases) {
            MagneticBoard board = Start.start(c[0] + "-w1280dp-h720dp-land-mdpi");
            frames(20, false);
            // The images are loaded again by name and compared pixel by pixel with the ones the
            // board picked at start.
            assertArrayEquals(c[0], board.loadImage("Splash_" + c[1] + ".png").pixels, board.Splash.pixels);
            assertArrayEquals(c[0], board.loadImage("Setup_" + c[1] + ".png").pixels, board.Setup.pixels);
        }
    }

    @Test
    public void twoFingersDrawAndAreJoinedUpBetweenFrames() throws InterruptedException {
        MagneticBoard board = ready();
        // Finger one goes from (300,200) to (500,250) and finger two from (500,450) to (700,500),
        // with a frame on each side of the move.
        down(300, 200, 500, 450);
        frames(20, false);
        touch(MotionEvent.ACTION_MOVE, 500, 250, 700, 500);
        frames(20, false);
        up();
        frames(20, false);
        assertTrue(painted(board, 300, 200));
        // The midpoints of both paths are painted, so each finger's points are joined. The point
        // between the two paths, (400,300), stays clear, so separate fingers are not joined to
        // each other.
        assertTrue(painted(board, 400, 225));
        assertTrue(painted(board, 600, 475));
        assertTrue(painted(board, 700, 500));
        assertFalse(painted(board, 400, 300));
        assertEquals(RED, screen(board, 400, 225));
    }

    @Test
    public void ofSixFingersTheFirstFiveDraw() throws InterruptedException {
        MagneticBoard board = ready();
        down(300, 200, 400, 200, 500, 200, 600, 200, 700, 200, 800, 200);
        frames(20, false);
        up();
        frames(20, false);
        // The fingers at 300 to 700 drew. The sixth finger, at 800, did not.
        for (int x = 300; x <= 700; x += 100) assertTrue(painted(board, x, 200));
        assertFalse(painted(board, 800, 200));
    }

    @Test
    public void aTouchOutsideTheDrawingAreaPaintsNothing() throws InterruptedException {
        MagneticBoard board = ready();
        // Each tap lies just outside one edge of the drawing area: left of 194, above 110 and
        // right of 1086.
        tap(150, 300);
        tap(640, 90);
        tap(1100, 300);
        for (int p : board.Maska.pixels) assertEquals(0, p & 0xff);
    }

    @Test
    public void aToolButtonSelectsItsShapeAndATouchStampsIt() throws InterruptedException {
        MagneticBoard board = ready();
        // The button's pixel is read before the tap, so the assertion below can show that the
        // button is drawn differently once selected.
        int off = screen(board, 96, 231);
        tap(96, 231);
        assertEquals(2, board.AktNastroj);
        assertTrue(board.bKruh.state);
        assertFalse(board.bPero.state);
        assertNotEquals(off, screen(board, 96, 231));
        tap(640, 360);
        assertTrue(painted(board, 640, 360));
        // The stamp covers the centre and 10 px to the right. It misses 30 px to the right and 20
        // px right and down, which bounds its size in screen pixels.
        assertTrue(painted(board, 640 + 10, 360));
        assertFalse(painted(board, 640 + 20, 360 + 20));
        assertFalse(painted(board, 640 + 30, 360));
        // This button at the right returns to tool 0.
        tap(1184, 432);
        assertEquals(0, board.AktNastroj);
        assertTrue(board.bPero.state);
    }

    @Test
    public void aTapBesideEveryButtonChangesNothing() throws InterruptedException {
        MagneticBoard board = ready();
        // The centres of the five left tool buttons and the two right buttons. The taps below land
        // 36 px off each centre, and all of those points lie outside the drawing area.
        int[][] centres = {{96, 128}, {96, 231}, {96, 334}, {96, 437}, {96, 540}, {1184, 432}, {1184, 144}};
        for (int[] c : centres) {
            tap(c[0] - 36, c[1]);
            tap(c[0] + 36, c[1]);
            tap(c[0], c[1] - 36);
            tap(c[0], c[1] + 36);
        }
        assertEquals(0, board.AktNastroj);
        assertEquals(10, board.state);
        // A point 35 px right and 35 px down, about 49 px from the centre, still hits the first
        // button. Straight offsets of 36 px miss, so the hit area is square rather than a circle.
        tap(96 + 35, 128 + 35);
        assertEquals(1, board.AktNastroj);
    }

    @Test
    public void theSliderGlidesToTheFingerAndErasesTheColumnUnderIt() throws InterruptedException {
        MagneticBoard board = ready();
        // A stroke across the whole width paints row 300 from left to right. It also leaves the
        // slider at 1.0.
        down(200, 300);
        frames(20, false);
        touch(MotionEvent.ACTION_MOVE, 1080, 300);
        frames(20, false);
        up();
        frames(20, false);
        assertEquals(1.0F, board.posLista, 0);
        // A touch below the drawing area, at y 660, pulls the slider toward x 640. One 16 ms frame
        // moves it from 1.0 to 0.91, and 300 ms brings it to 0.5.
        down(640, 660);
        frames(16, false);
        assertEquals(0.91F, board.posLista, 0.0001);
        frames(300, false);
        assertEquals(0.5F, board.posLista, 0.0001);
        up();
        frames(20, false);
        // The slider swept from the right edge to the middle and cleared every column it passed,
        // so 640 and 1000 are cleared. Column 500, which it never reached, keeps the stroke.
        assertTrue(painted(board, 500, 300));
        assertFalse(painted(board, 640, 300));
        assertFalse(painted(board, 1000, 300));
        // Below the drawing area the frame is dark at the slider's x and grey to its right.
        assertEquals(0xFF3C3C3C, screen(board, 640, 690));
        assertEquals(0xFF808080, screen(board, 1150, 690));
    }

    @Test
    public void theMenuWipesInAndOutAndTheDrawingComesBack() throws InterruptedException {
        MagneticBoard board = ready();
        tap(600, 340);
        // The mask is copied after one stamp so it can be compared after the menu closes.
        int[] drawing = board.Maska.pixels.clone();
        tap(1184, 144);
        // The tap's own frames have already started the menu wipe.
        assertTrue(board.state == 21);
        frames(400, false);
        assertEquals(30, board.state);
        assertTrue(board.bMenu.state);
        // The menu shows the current colour at (327,150).
        assertEquals(RED, screen(board, 327, 150));
        assertEquals(WHITE, screen(board, 250, 150));
        menu();
        assertEquals(10, board.state);
        assertFalse(board.bMenu.state);
        // Closing the menu leaves the mask exactly as it was and draws the stroke on screen again.
        assertArrayEquals(drawing, board.Maska.pixels);
        assertEquals(RED, screen(board, 600, 340));
    }

    @Test
    public void aNewSurfaceSizeLaysOutAndDrawsTheBoardAgain() throws InterruptedException {
        MagneticBoard board = ready();
        // The content's first child's first child is the sketch's surface view. Laying it out at a
        // new size resizes the sketch.
        View surface = ((ViewGroup) ((ViewGroup) Start.controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        surface.layout(0, 0, 1000, 600);
        assertEquals(1000, board.g.width);
        // Right after the layout the frame is 1000 wide but still blank. The next frame notices
        // the new width, takes it as lastWidth and paints the board again.
        assertEquals(0, screen(board, 0, 0));
        frames(16, false);
        assertEquals(board.width, board.lastWidth);
        assertEquals(0xFF808080, screen(board, 0, 0));
    }
}
