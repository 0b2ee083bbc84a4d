/*
 * Checks that the menu's group and colour choices change the board and are stored. They go to a
 * conf table in the app's SQLite database, and a new activity reads them back. saved() reads the
 * stored row through the board's db, and checked() reads the mask that the menu draws its group
 * marks into. Each test first passes the splash and opens the menu before tapping.
 */
package processing.tomaware.magneticboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static processing.tomaware.magneticboard.BoardTest.menu;
import static processing.tomaware.magneticboard.BoardTest.ready;
import static processing.tomaware.magneticboard.BoardTest.screen;
import static processing.tomaware.magneticboard.Start.frames;
import static processing.tomaware.magneticboard.Start.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: in the menu the top third picks the group, the middle third the colour; both are kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The saved row's value. */
    static int saved(MagneticBoard board, String field) {
        // query replaces the db's open cursor, so any earlier result is closed. The row is then
        // read from the first step of next().
        board.db.query("SELECT * FROM conf");
        assertTrue(board.db.next());
        return board.db.getInt(field);
    }

    static boolean checked(MagneticBoard board, int group) {
        // Reads row 38 of the mask at column 120+200*group. For group 2 that is index 38*800+520 =
        // 30920. A lowest byte under 100 counts as a dark check mark.
        return (board.Maska.pixels[38 * 800 + 120 + 200 * group] & 0xff) < 100;
    }

    @Test
    public void theFirstStartCreatesTheTableAndStartsAtColourAndGroupZero() throws InterruptedException {
        MagneticBoard board = ready();
        assertTrue(board.db.tableExists("conf"));
        board.db.query("SELECT * FROM conf");
        // The table exists but holds no row until a setting is changed. Both settings start at 0.
        assertFalse(board.db.next());
        assertEquals(0, board.AktBarva);
        assertEquals(0, board.AktGroup);
    }

    @Test
    public void aTapOnAGroupColumnMovesTheCheckAndSavesTheGroup() throws InterruptedException {
        MagneticBoard board = ready();
        menu();
        assertTrue(checked(board, 0));
        // Taps in the top third pick groups by column: x 751 gives group 2 and x 1080 gives group
        // 3. The check mark moves and the row is written each time.
        tap(751, 200);
        assertEquals(2, board.AktGroup);
        assertTrue(checked(board, 2));
        assertFalse(checked(board, 0));
        assertEquals(2, saved(board, "aktgroup"));
        tap(1080, 120);
        assertEquals(3, board.AktGroup);
        assertEquals(3, saved(board, "aktgroup"));
    }

    @Test
    public void tapsOnTheMiddleThirdStepTheColourAndFiveGoesBackToZero() throws InterruptedException {
        MagneticBoard board = ready();
        menu();
        // Each tap in the middle third steps the colour by one and saves it. The menu's sample at
        // (327,150) changes with it.
        tap(640, 360);
        assertEquals(1, board.AktBarva);
        assertEquals(1, saved(board, "aktbarva"));
        assertEquals(0xFF0A0A0A, screen(board, 327, 150));
        // Taps two to five bring the colour to 5. The sixth tap wraps it back to 0, which shows
        // red again.
        for (int i = 2; i <= 5; i++) tap(640, 360);
        assertEquals(0xFFF0F078, screen(board, 327, 150));
        tap(640, 360);
        assertEquals(0, board.AktBarva);
        assertEquals(0, saved(board, "aktbarva"));
        assertEquals(BoardTest.RED, screen(board, 327, 150));
    }

    @Test
    public void groupAndColourAreReadBackAtTheNextStart() throws InterruptedException {
        MagneticBoard board = ready();
        menu();
        tap(751, 200);
        // Two taps set colour 2 after group 2 was picked.
        tap(640, 360);
        tap(640, 360);
        menu();
        // Destroying the activity and starting a new one keeps the app's database, so ready() must
        // restore both values.
        Start.controller.pause().stop().destroy();
        board = ready();
        assertEquals(2, board.AktGroup);
        assertEquals(2, board.AktBarva);
        // Barva is rebuilt on the new start, and its pixel 799 is checked against red.
        assertEquals(BoardTest.RED, board.Barva.pixels[799]);
        menu();
        // The menu's check mark is drawn for the group that was read back.
        assertTrue(checked(board, 2));
    }
}
