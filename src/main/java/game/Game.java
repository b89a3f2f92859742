/*
 * A MIDlet that shows a start ad until VservManager.startMainApp reads true. Until then, startApp
 * builds an ad configuration table and passes this MIDlet to a new VservManager for showAtStart.
 * Once the flag is true, startApp displays mainScreen and pauseApp forwards to pauseMainApp.
 * constructorMainApp creates the BubbleScreen that startMainApp shows, so it must run before the
 * screen is displayed. showEndAd drops the screen, clears the display and runs showAtEnd with a
 * similar table. Static flags stop each ad path from starting twice.
 */
package game;

import game.screens.BubbleScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public BubbleScreen mainScreen;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    protected void pauseMainApp() {
    }

    protected void startMainApp() {
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public void showEndAd() {
        // The screen is released and garbage collection requested before the end ad is set up.
        mainScreen = null;
        System.gc();
        destroyApp(true);
        vservMidlet = this;
        // The flag is never cleared in this class, so only the first call reaches showAtEnd. Later
        // calls repeat only the teardown above.
        if (isEndInstanceRunning) {
            return;
        }
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        // Accepted sizes are width x height pairs separated by '|'.
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        new VservManager(vservMidlet, configHashTable).showAtEnd();
    }

    protected void pauseApp() {
        // Before the main app has started, a pause is ignored.
        if (VservManager.startMainApp == false) {
            return;
        }
        pauseMainApp();
    }

    public void constructorMainApp() {
        mainScreen = new BubbleScreen(this);
    }

    protected void startApp() {
        if (VservManager.startMainApp == true) {
            startMainApp();
            return;
        }
        VservManager appVservManager;
        // Repeated startApp calls before startMainApp turns true create only one start
        // VservManager.
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        appVservManager = new VservManager(this, configHashTable);
        appVservManager.showAtStart();
    }
}
