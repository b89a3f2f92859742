/*
 * Boots the game once per test class under MicroEmulator's headless launcher, then lets tests
 * read, write and call BubbleScreen's private members by reflection and feed it key events. Tests
 * keep in step with the game's own thread by polling: waitFor retries a check every 10 ms for up
 * to 30 seconds, and nextFrame waits for the screen's frame counter to advance. hold parks that
 * thread in state 101 so tests can change fields without racing it. toMenu and play build on hold
 * to put the screen into a known menu or level, and drawn captures the text a paint produces.
 */
package game;

import static org.junit.Assert.assertTrue;

import game.screens.BubbleScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives its screen. */
public abstract class GameHarness {
    /**
     * Directions and fire come from the number pad; -6 and -7 are the left and right soft key
     * codes the screen receives.
     */
    static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Shared by every test in the class and set once in startGame.
     */
    static Game game;
    static BubbleScreen screen;
    /**
     * The state read straight after launch, before the splash has run.
     */
    static int firstState;
    /**
     * The menu as first built, before any test rebuilds it.
     */
    static byte[] firstMenu;

    @BeforeClass
    public static void startGame() throws Exception {
        // The MIDlet is loaded by the system class loader so that the cast to Game and the
        // reflection below work on the running instance.
        Headless.main(new String[] { "--usesystemclassloader", "game.Game" });
        game = (Game) MIDletBridge.getCurrentMIDlet();
        screen = game.mainScreen;
        firstState = num("state");
        // State 4 is the main menu, so every test starts after the splash.
        waitState(4);
        firstMenu = (byte[]) get("menuItems");
    }

    static Field field(String name) throws Exception {
        Field f = BubbleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : BubbleScreen.class.getDeclaredMethods()) {
            // Matches on name and argument count only, so the first method with that count wins;
            // primitive arguments arrive boxed and invoke unboxes them.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Fails the test through the assertion after 30 seconds instead of letting it hang.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, () -> num("state") == state);
        nextFrame();
    }

    /** Waits until the game's thread has finished the update it is in. */
    static void nextFrame() throws Exception {
        final int frame = num("frame");
        waitFor("the next frame", () -> num("frame") > frame);
    }

    /** Presses and releases each key, waiting until the game has taken it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
            waitFor("key " + key + " taken", () -> !flag("keyPressed"));
            // The extra frame lets the update that took the key finish before the test reads any
            // state.
            nextFrame();
        }
    }

    /** Holds the game's thread on the interruption screen while a test sets fields. */
    static void hold() throws Exception {
        set("state", 101);
        // State is written twice: the pause lets an update already under way finish, and that
        // update could overwrite the first write.
        Thread.sleep(100);
        set("state", 101);
    }

    /** The main menu as the game builds it after the splash. */
    static void toMenu() throws Exception {
        hold();
        call("buildMainMenu");
        set("state", 4);
    }

    /** Plays the given level on an empty board with the rows unshifted. */
    static byte[] play(int level) throws Exception {
        hold();
        set("level", (byte) level);
        call("startLevel");
        call("buildPauseMenu");
        boolean[] shifted = (boolean[]) get("shiftedRow");
        // Odd rows are marked shifted, so a row's offset depends only on its parity, whatever
        // startLevel left behind.
        for (int row = 0; row < 15; row++) {
            shifted[row] = row % 2 == 1;
        }
        byte[] board = (byte[]) get("gameData");
        // -1 marks an empty cell; the board is returned so tests can place bubbles in it directly.
        java.util.Arrays.fill(board, (byte) -1);
        set("state", 21);
        return board;
    }

    /** The strings the screen draws in its current state. */
    static List<String> drawn() throws Exception {
        final List<String> out = new ArrayList<String>();
        set("drawSlide", true);
        set("redrawMenu", true);
        // Only drawString records anything, and all other drawing is dropped; drawSlide and
        // redrawMenu force a full repaint so that every string is drawn.
        screen.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) { out.add(s); }
            public void setColor(int rgb) { }
            public void setColor(int r, int g, int b) { }
            public void setFont(Font font) { }
            public void setClip(int x, int y, int w, int h) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
        });
        return out;
    }
}
