/*
 * Tests of key handling during play and on the screens that wait for a key, each starting from a
 * new game at level 1's message box. Each test presses, holds or taps buttons through the harness.
 * It then checks the screen's fields: gameState, counter, playerX and playerY, and the menu
 * fields. The After method stops the MIDlet so the next test starts fresh.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Keys during play and on the screens that wait for them: message box, pause menu, game over. */
public class KeysTest {
    private EmulatorHarness game;

    @Before
    public void startNewGame() throws Exception {
        // Each test starts from an empty record store at the message box of level 1.
        game = EmulatorHarness.startNewGame();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private int playerX() throws Exception {
        return (Integer) game.get("playerX");
    }

    @Test
    public void theMessageBoxPagesAndClosesIntoTheLevel() throws Exception {
        // Message 25 is the one startNewGame lands on, the introduction of level 1.
        assertEquals((byte) 25, (byte) (Byte) game.get("messageIndex"));
        game.waitFor("menuCount", 1);
        game.key("DOWN");
        // counter holds the page shown; DOWN moves from page 0 to 1 and UP moves back.
        assertEquals(1, (int) (Integer) game.get("counter"));
        game.key("UP");
        assertEquals(0, (int) (Integer) game.get("counter"));
        // Paging leaves the box open, so the state is still the message box.
        assertEquals((byte) 28, (byte) (Byte) game.get("gameState"));
        game.key("DOWN");
        game.key("SELECT");
        // Right after SELECT the screen is in state 22, with nextScreenState naming the state it
        // goes on to, here play (1).
        assertEquals((byte) 22, (byte) (Byte) game.get("gameState"));
        assertEquals((byte) 1, (byte) (Byte) game.get("nextScreenState"));
        game.waitFor("gameState", (byte) 1);
    }

    @Test
    public void aHeldKeyWalksThePlayerUntilItIsReleased() throws Exception {
        game.play();
        int x = playerX();
        game.press("RIGHT");
        // About half a second of held RIGHT must move the player over 20 px.
        Thread.sleep(500);
        game.release("RIGHT");
        int walked = playerX();
        assertTrue(walked > x + 20);
        // After the release the position must not change over 300 ms, which shows the release
        // stopped the walk.
        Thread.sleep(300);
        assertEquals(walked, playerX());
    }

    @Test
    public void aTapLetGoOfBeforeTheNextFrameStillJumps() throws Exception {
        game.play();
        final int y = (Integer) game.get("playerY");
        // Press and release reach the canvas in one event, yet the jump must still start: the test
        // passes once playerY falls below its start.
        game.tap("UP");
        game.waitFor(2000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) game.get("playerY") < y;
            }
        });
    }

    @Test
    public void lettingGoOfAnEarlierKeyLeavesTheHeldJumpGoing() throws Exception {
        game.play();
        final int x = playerX();
        game.press("RIGHT");
        // Button 3 is held together with RIGHT; releasing RIGHT must not stop the jump started
        // with 3, which carries the player more than 48 px right.
        game.press("3");
        game.release("RIGHT");
        game.waitFor(3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return playerX() > x + 48;
            }
        });
        game.release("3");
    }

    @Test
    public void theRightSoftKeyPausesAndResumeGoesOnPlaying() throws Exception {
        game.play();
        // The right soft key pauses: the menu state is shown with inGame still true and Resume as
        // its first entry.
        game.key("SOFT2");
        game.waitFor("gameState", (byte) 105);
        assertTrue((Boolean) game.get("inGame"));
        assertEquals("Resume", ((String[]) game.get("menuLabels"))[0]);
        game.key("SELECT");
        game.waitFor("gameState", (byte) 1);
        int x = playerX();
        game.press("RIGHT");
        Thread.sleep(300);
        game.release("RIGHT");
        // The walk after Resume shows that play really continued.
        assertTrue(playerX() > x);
    }

    @Test
    public void mainMenuFromPauseEndsTheGameAndAKeyReturnsToTheTitle() throws Exception {
        game.play();
        game.key("SOFT2");
        game.waitFor("gameState", (byte) 105);
        // LEFT from the first entry moves the selection to Main menu.
        game.key("LEFT");
        assertEquals("Main menu", ((String[]) game.get("menuLabels"))[(Byte) game.get("menuSelection")]);
        game.key("SELECT");
        // Main menu ends the game at state 11, and any key there returns to the title menu.
        game.waitFor("gameState", (byte) 11);
        game.key("SELECT");
        game.waitFor("gameState", (byte) 105);
        assertFalse((Boolean) game.get("inGame"));
        // Level 1 was reached, so the title menu now starts with Continue.
        assertEquals("Continue", ((String[]) game.get("menuLabels"))[0]);
    }
}
