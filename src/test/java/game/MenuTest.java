/*
 * Tests of the MIDlet from its first start: logo, title menu, help text and saved settings. Each
 * test empties the shared record store and starts the game. It drives the title menu with arrow
 * and soft keys and reads menuLabels, menuSelection, gameState and the settings flags. The last
 * test stops the MIDlet and starts it again to check what was saved.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MIDlet's start, its title menu, the text screens and the saved settings, as a player meets them. */
public class MenuTest {
    private EmulatorHarness game;

    @Before
    public void startFromNothing() throws Exception {
        // With nothing saved, the title menu has no Continue entry, which the label checks below
        // rely on.
        EmulatorHarness.RECORD_STORES.deleteStores();
        game = EmulatorHarness.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private String entry() throws Exception {
        // entry() returns the label at menuSelection, the entry the cursor is on.
        String[] labels = game.get("menuLabels");
        return labels[(Byte) game.get("menuSelection")];
    }

    @Test
    public void startsWithTheLogoThenShowsTheTitleMenu() throws Exception {
        // The first state after start is 114, the logo, before the title menu at 105.
        assertEquals((byte) 114, (byte) (Byte) game.get("gameState"));
        game.waitFor("gameState", (byte) 105);
        // No level is saved yet, so the menu starts at New game and holds no Continue entry.
        assertEquals("New game", entry());
        // Six entries without Continue.
        assertEquals(6, ((String[]) game.get("menuLabels")).length);
        assertFalse((Boolean) game.get("inGame"));
    }

    @Test
    public void arrowsMoveTheMenuAroundAndFireSelects() throws Exception {
        game.waitFor("gameState", (byte) 105);
        game.key("RIGHT");
        assertEquals("Music", entry());
        // Sound (action 3) is passed over in both directions.
        game.key("RIGHT");
        assertEquals("Help", entry());
        game.key("LEFT");
        assertEquals("Music", entry());
        game.key("LEFT");
        game.key("LEFT");
        // Two LEFT from Music pass New game and wrap round to Exit, the last entry.
        assertEquals("Exit", entry());
        game.key("LEFT");
        game.key("LEFT");
        // Two more LEFT go from Exit back over Music to Help, skipping Sound again.
        assertEquals("Help", entry());
        game.key("SELECT");
        game.waitFor("gameState", (byte) 117);
        // Help opens the text screen (117) with message 14.
        assertEquals((byte) 14, (byte) (Byte) game.get("messageIndex"));
    }

    @Test
    public void aTapLetGoOfBeforeTheNextFrameStillActsOnce() throws Exception {
        game.waitFor("gameState", (byte) 105);
        // A tap gives press and release in one event; the selection must move exactly once.
        game.tap("RIGHT");
        game.waitFor("menuSelection", (byte) 1);
        // After a further 300 ms the selection must still be on Music, so the tap did not repeat.
        Thread.sleep(300);
        assertEquals("Music", entry());
        game.tap("SELECT");
        // The tapped SELECT on Music turns the music flag off.
        game.waitFor("midiEnabled", false);
    }

    @Test
    public void helpPagesWithUpAndDownAndTheRightSoftKeyGoesBack() throws Exception {
        game.waitFor("gameState", (byte) 105);
        game.key("RIGHT");
        game.key("RIGHT");
        game.key("SELECT");
        game.waitFor("gameState", (byte) 117);
        // Waits until scrollMax is positive, so the help text can be scrolled and DOWN moves it.
        game.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Byte) game.get("scrollMax") > 0;
            }
        });
        game.key("DOWN");
        assertEquals(1, (int) (Integer) game.get("counter"));
        game.key("UP");
        game.key("UP");
        // Two UPs from page 1 stop at 0; counter does not go below zero.
        assertEquals(0, (int) (Integer) game.get("counter"));
        game.key("SOFT2");
        // SOFT2 returns to the title menu with the cursor still on Help.
        game.waitFor("gameState", (byte) 105);
        assertEquals("Help", entry());
    }

    @Test
    public void exitSavesTheMusicFlagForTheNextStart() throws Exception {
        game.waitFor("gameState", (byte) 105);
        // Music starts enabled when nothing has been saved.
        assertTrue((Boolean) game.get("midiEnabled"));
        game.key("RIGHT");
        game.key("SELECT");
        assertFalse((Boolean) game.get("midiEnabled"));
        game.key("LEFT");
        game.key("LEFT");
        assertEquals("Exit", entry());
        // SOFT1 on Exit ends the MIDlet; running() turns false once its context is gone.
        game.key("SOFT1");
        game.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return !game.running();
            }
        });
        // A new start with the same record store must read the music flag back as off while the
        // sound flag stays on.
        game = EmulatorHarness.start();
        assertFalse((Boolean) game.get("midiEnabled"));
        assertTrue((Boolean) game.get("sfxEnabled"));
    }
}
