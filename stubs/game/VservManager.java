/*
 * Stand-in for the Vserv ad SDK's VservManager. Vserv is an ad service and is
 * not rebuilt here: this class shows no ad, it only leads the MIDlet on to the
 * game at start and ends it at exit, as Game waits for the ad to do.
 */
package game;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    /** No ad: build the game's screen and show it. */
    public void showAtStart() {
        Game game = (Game) midlet;
        game.constructorMainApp();
        startMainApp = true;
        game.startMainApp();
    }

    /** No ad: end the MIDlet, which Game.showEndAd has destroyed already. */
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
