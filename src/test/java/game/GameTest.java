/*
 * Exercises the running game end to end through GameHarness. Each test puts the shared screen into
 * a known state with toMenu, play or toPictureScreen, drives it with key presses, and asserts on
 * private fields and on the strings a paint draws. All tests share one MIDlet, so each test sets
 * the fields it depends on, such as level, switches and unlocks, instead of relying on earlier
 * tests. Board cells are indexed as row * 9 + column over 15 rows, 135 cells in all.
 */
package game;

import static org.junit.Assert.*;

import game.screens.BubbleScreen;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** One test for each of the game's jobs, then the rules they rest on, in one MIDlet started as the phone starts it. */
public class GameTest extends GameHarness {

    @Test
    public void startGoesThroughTheAdStandInAndTheSplashToTheMainMenu() throws Exception {
        // Proves that start went through the manager's start hook before the game's screen was
        // built.
        assertTrue(VservManager.startMainApp);
        assertSame(screen, Display.getDisplay(game).getCurrent());
        // The launch state before the splash hands over to the main menu.
        assertEquals(121, firstState);
        assertEquals(3, num("splashIndex"));
        // The first menu item is 0 at a fresh start and 1 once progress is saved, as the progress
        // test checks.
        assertEquals(0, firstMenu[0]);
    }

    @Test
    public void mainMenuBrowsesItemsAndShowsTheSwitchSuffixes() throws Exception {
        set("soundOn", true);
        set("musicOn", false);
        set("level", (byte) 0);
        toMenu();
        assertTrue(drawn().containsAll(Arrays.asList("New game", "<", ">")));
        // Two steps right from New game land on the sound switch, whose label carries the soundOn
        // suffix.
        press(RIGHT, RIGHT);
        assertTrue(drawn().contains("Sound ON"));
        press(RIGHT);
        assertTrue(drawn().contains("Music OFF"));
        // Four steps left from the music item pass the first item and wrap to Exit at the end of
        // the list.
        press(LEFT, LEFT, LEFT, LEFT);
        assertTrue(drawn().contains("Exit"));
    }

    @Test
    public void newGameFadesToTheLevelIntroAndPlay() throws Exception {
        set("level", (byte) 0);
        toMenu();
        press(FIRE);
        waitState(51);
        assertTrue(num("fadeHeight") < 0);    // the fade has run down
        assertTrue(drawn().contains("Level 1"));
        waitState(21);
        byte[] board = (byte[]) get("gameData");
        // The level starts with colours 0–4 in all nine cells of row 0 and the first eight of row
        // 1; cell 17 and every cell below hold no colour.
        for (int i = 0; i < 135; i++) {
            assertEquals(i < 18 && i != 17, board[i] >= 0 && board[i] < 5);
        }
    }

    @Test
    public void cannonTurnsWithinItsLimitsAndTheShotSticksToTheCeiling() throws Exception {
        final byte[] board = play(0);
        press(LEFT);
        assertEquals(95, num("angle"));
        set("angle", (short) 170);
        // LEFT at 170 and RIGHT at 10 leave the angle unchanged, so these are the turning limits.
        press(LEFT);
        assertEquals(170, num("angle"));
        set("angle", (short) 10);
        press(RIGHT);
        assertEquals(10, num("angle"));
        // A straight-up shot of colour 2 sticks in the ceiling row at cell 4, the middle of nine.
        shoot(90, 2, 3);
        assertEquals(2, board[4]);
    }

    @Test
    public void threeOfTheShotsColourPopAndLooseBubblesFall() throws Exception {
        byte[] board = play(0);
        board[2] = board[3] = 0;    // two red in row 0, the shot makes three
        board[9 + 2] = 3;           // hangs from them only
        board[0] = board[9] = 1;    // held by the ceiling
        shoot(90, 0, 4);
        assertEquals(5, num("currentScore"));
        for (int i : new int[] { 2, 3, 4, 11 }) {
            assertEquals(-1, board[i]);
        }
        assertEquals(1, board[0]);
        assertEquals(1, board[9]);
        // The bar follows the score against a target of 15 in integer maths: 5 * 124 / 15 = 41, so
        // 177 - 41 = 136.
        assertEquals(177 - 5 * 124 / 15, num("barTarget"));
        // a bubble that hangs from one still being checked stays when that one turns out to be held
        board[2] = board[3] = 0;
        board[11] = 3;              // below the red pair, held by the ceiling only through its left neighbour
        board[21] = 2;              // hangs from board[11] only
        board[1] = board[10] = 1;   // the left neighbour's hold on the ceiling
        shoot(90, 0, 4);
        // The score rises by 3 from 5 to 8 because only the red trio pops and nothing falls.
        assertEquals(8, num("currentScore"));
        assertEquals(3, board[11]);
        assertEquals(2, board[21]);
    }

    @Test
    public void rowsDescendOnTheTimerAndRowElevenFailsTheLevel() throws Exception {
        final byte[] board = play(0);
        board[0] = 1;
        set("rowTimerStart", System.currentTimeMillis() - 31000);
        // The row timer is backdated by 31 s, so the next update moves every row down one and the
        // bubble at cell 0 reappears at cell 9.
        waitFor("a row down", () -> board[9] == 1);
        assertTrue(((boolean[]) get("shiftedRow"))[0]);
        // The new top row is shifted, so its ninth cell stays empty.
        assertEquals(-1, board[8]);
        failOnTheTimer(board);
        assertTrue(drawn().containsAll(Arrays.asList("Level failed", "Restart", "Exit")));
        // After a failure every cell is either empty or 5, the value bubbles on a failed board
        // take.
        for (byte b : board) {
            assertTrue(b == -1 || b == 5);
        }
        // The left soft key restarts the level with a fresh row 0; the right soft key leads back
        // to the main menu.
        press(LEFT_SOFT);
        assertEquals(21, num("state"));
        assertTrue(board[0] >= 0 && board[0] < 5);
        failOnTheTimer(board);
        press(RIGHT_SOFT);
        assertEquals(4, num("state"));
    }

    @Test
    public void reachingTheTargetUncoversAQuarterAndStartsTheNextLevel() throws Exception {
        play(0);
        set("currentScore", (short) 15);
        // A score of 15 reaches level 1's target, and the game moves on to states 31 and then 32.
        waitState(31);
        press(FIRE);
        waitState(32);
        // Key 2 picks quarter index 1, and revealStep reaching 2 marks that quarter as uncovered.
        press(Canvas.KEY_NUM2);
        waitFor("the quarter uncovered", () -> num("revealStep") == 2);
        assertTrue(((boolean[]) get("unlocked"))[1]);
        press(FIRE);
        waitState(51);
        assertEquals(1, num("level"));
        // after the last level: the end text, then the bonus picture, then the main menu
        toPictureScreen(43);
        press(FIRE);
        waitState(61);
        assertEquals(0, num("level"));
        assertWrapped(16);
        press(FIRE);
        assertEquals(91, num("state"));
        assertNotNull(get("bonusImage"));
        press(FIRE);
        assertEquals(4, num("state"));
    }

    @Test
    public void pauseMenuContinuesWithoutCountingThePauseAndLeadsToTheMainMenu() throws Exception {
        play(0);
        press(LEFT_SOFT);
        assertEquals(11, num("state"));
        assertArrayEquals(new byte[] { 10, 2, 3, 4, 21 }, (byte[]) get("menuItems"));
        // Half a second spent paused must be added to totalPauseTime so that play does not count
        // it.
        Thread.sleep(500);
        press(FIRE);
        assertEquals(21, num("state"));
        assertTrue(num("totalPauseTime") >= 500);
        press(LEFT_SOFT, LEFT, LEFT, FIRE);
        assertEquals(12, num("state"));
        press(RIGHT_SOFT);
        assertEquals(11, num("state"));
        // RIGHT then FIRE reaches the last pause item, 21, which returns to the main menu.
        press(RIGHT, FIRE);
        assertEquals(4, num("state"));
    }

    @Test
    public void helpAndAboutWrapTheirTextsAndScroll() throws Exception {
        set("level", (byte) 0);
        toMenu();
        // Three steps left from New game reach Help, whose text is entry 5; About is entry 18.
        press(LEFT, LEFT, LEFT, FIRE);
        assertEquals(1, num("state"));
        assertWrapped(5);
        press(DOWN);
        assertEquals(1, num("scrollOffset"));
        // Scrolling stops at 0: two UP presses from offset 1 end at 0, not -1.
        press(UP, UP);
        assertEquals(0, num("scrollOffset"));
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
        press(RIGHT, FIRE);
        assertEquals(2, num("state"));
        assertWrapped(18);
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
    }

    @Test
    public void galleryStepsThroughTheUnlockedPictures() throws Exception {
        set("level", (byte) 0);
        set("maxUnlocked", (byte) 0);
        toMenu();
        press(RIGHT, FIRE);
        assertEquals(111, num("state"));
        assertTrue(drawn().contains("No pictures yet"));
        press(RIGHT_SOFT);
        set("maxUnlocked", (byte) 2);
        // The menu cursor is still on the gallery, so FIRE reopens it, now with two pictures.
        press(FIRE);
        assertNotNull(get("imgSlide"));
        // With two pictures the index wraps: RIGHT goes 0 to 1 and then back to 0, and LEFT wraps
        // to 1.
        int[] expected = { 1, 0, 1 };
        int[] keys = { RIGHT, RIGHT, LEFT };
        for (int i = 0; i < 3; i++) {
            press(keys[i]);
            assertEquals(expected[i], num("slideIndex"));
        }
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
        assertNull(get("imgSlide"));
    }

    @Test
    public void soundSwitchGovernsSoundsAndMusicSwitchTheRest() throws Exception {
        set("soundOn", true);
        set("musicOn", true);
        set("level", (byte) 0);
        toMenu();
        press(RIGHT, RIGHT, FIRE);
        assertFalse(flag("soundOn"));
        hold();
        set("currentSound", (byte) -1);
        // With sound off, sound 3 is refused while 4 plays, so 4 follows the music switch; with
        // music off, 7 is refused, leaving 4 current, and 0 plays.
        assertPlayed(3, -1);
        assertPlayed(4, 4);
        set("soundOn", true);
        set("musicOn", false);
        assertPlayed(7, 4);
        assertPlayed(0, 0);
    }

    @Test
    public void progressSavedAtALevelsEndComesBackAtTheNextStart() throws Exception {
        // FIRE on level 4's picture screen saves progress as level 5 starts.
        toPictureScreen(4);
        set("soundOn", false);
        set("musicOn", true);
        set("maxUnlocked", (byte) 1);
        boolean[] quarters = (boolean[]) get("unlocked");
        quarters[0] = quarters[2] = true;
        quarters[1] = quarters[3] = false;
        press(FIRE);
        waitState(51);
        hold();
        BubbleScreen first = screen;
        // Building the app again creates a new screen, which must load the saved switches, unlocks
        // and level as at a phone's next start.
        game.constructorMainApp();
        screen = game.mainScreen;
        try {
            assertEquals(5, num("level"));
            assertFalse(flag("soundOn"));
            assertTrue(flag("musicOn"));
            assertEquals(1, num("maxUnlocked"));
            assertTrue(Arrays.equals(new boolean[] { true, false, true, false }, (boolean[]) get("unlocked")));
            waitState(4);
            assertEquals(1, ((byte[]) get("menuItems"))[0]);
            press(FIRE);
            waitState(51);
            assertEquals(5, num("level"));
        } finally {
            // The first screen is restored for later tests once hold has parked the new screen's
            // thread.
            hold();
            screen = game.mainScreen = first;
        }
    }

    @Test
    public void hidingPausesPlayOrHoldsTheScreenUntilShownAgain() throws Exception {
        play(0);
        call("hideNotify");
        assertEquals(11, num("state"));
        call("showNotify");
        assertEquals(11, num("state"));
        toMenu();
        // A second hide at the menu must keep the state to return to, since FIRE still leads back
        // to 4.
        call("hideNotify");
        call("hideNotify");
        assertEquals(101, num("state"));
        press(FIRE);
        assertEquals(4, num("state"));
        call("hideNotify");
        call("showNotify");
        assertEquals(4, num("state"));
    }

    @Test
    public void shotRulesBounceOffWallsLeavePairsAndFailInRowEleven() throws Exception {
        final byte[] board = play(0);
        shoot(150, 2, 0);
        assertEquals(2, board[3]);      // off both walls to the ceiling
        shoot(90, 2, 3);
        assertEquals(2, board[4]);
        // Two touching colour-2 bubbles are not a match, so nothing scores.
        assertEquals(0, num("currentScore"));
        // A bubble in row 10 makes the next shot stop in row 11, which fails the level: the shot
        // is not placed and the bubble in row 10 becomes 5.
        board[10 * 9 + 4] = 1;
        shoot(90, 2, 3);
        assertEquals(41, num("state"));
        assertEquals(-1, board[11 * 9 + 4]);
        assertEquals(5, board[10 * 9 + 4]);
    }

    @Test
    public void pictureScreenTakesEachQuarterOnceAndEveryFourthLevelANewPicture() throws Exception {
        toPictureScreen(1);
        set("revealStep", (byte) 0);
        boolean[] quarters = (boolean[]) get("unlocked");
        Arrays.fill(quarters, false);
        quarters[0] = true;
        // Key 1 names quarter 0, which is already uncovered, so it is refused like key 7 and FIRE.
        for (int key : new int[] { Canvas.KEY_NUM7, FIRE, Canvas.KEY_NUM1 }) {
            press(key);
            assertEquals(0, num("revealStep"));
        }
        // Finishing level 3 with all four quarters taken unlocks the next picture and clears the
        // quarters.
        toPictureScreen(3);
        Arrays.fill(quarters, true);
        set("maxUnlocked", (byte) 0);
        press(FIRE);
        waitState(51);
        assertEquals(1, num("maxUnlocked"));
        assertArrayEquals(new boolean[4], (boolean[]) get("unlocked"));
    }

    /**
     * Waits until the cannon may fire, then until the shot has landed, when the next colour has
     * moved into the cannon or the level has failed.
     */
    private static void shoot(int angle, int colour, final int next) throws Exception {
        set("angle", (short) angle);
        set("currentColor", (byte) colour);
        set("nextColor", (byte) next);
        waitFor("the cannon ready", () -> flag("canShoot"));
        press(FIRE);
        waitFor("the shot to stop", () -> !flag("launched") && (num("currentColor") == next || num("state") == 41));
    }

    /**
     * A bubble in row 10 and a backdated row timer make the next drop push it into row 11.
     */
    private static void failOnTheTimer(byte[] board) throws Exception {
        board[10 * 9 + 3] = 1;
        set("rowTimerStart", System.currentTimeMillis() - 31000);
        waitState(41);
    }

    /**
     * Enters state 32 with revealStep at 2, as if the quarter for the given level had just been
     * uncovered.
     */
    private static void toPictureScreen(int level) throws Exception {
        hold();
        set("level", (byte) level);
        set("revealStep", (byte) 2);
        set("state", 32);
    }

    /**
     * Waits for the game thread to take the pending request before checking which sound is
     * current.
     */
    private static void assertPlayed(int sound, int playing) throws Exception {
        screen.playSFX((byte) sound, (byte) 1);
        waitFor("the sound request taken", () -> num("pendingSound") == -1);
        assertEquals(playing, num("currentSound"));
    }

    /**
     * The text must wrap onto more than one line, each at most 140 pixels wide in font12, and the
     * lines joined by spaces must equal the source text with '#' removed.
     */
    private static void assertWrapped(int index) throws Exception {
        String[] lines = (String[]) get("wrappedLines");
        int count = num("lineCount");
        assertTrue(count > 1);
        Font font = (Font) get("font12");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < count; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 140);
            all.append(lines[i]).append(' ');
        }
        assertEquals(((String[]) get("text"))[index].replace("#", "").trim(), all.toString().trim());
    }
}
