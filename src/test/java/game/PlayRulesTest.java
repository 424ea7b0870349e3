/*
 * Tests of the game's rules on a new game started and played from level 1: energy and abilities,
 * damage and lives, doors and the end of a level. Each test waits for the first checkpoint so the
 * player has landed. It then places the player by setting fields and drives keys, and waits on
 * fields up to 20 s with waitUntil and waitForEffect. finishLevel chains the harness's level end
 * with waits for the next level. The last test stops and restarts the MIDlet to check the saved
 * level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Play rules: abilities, damage and lives, doors, the level end. */
public class PlayRulesTest {
    /**
     * 20 s, long enough for the slower steps, such as falling out of the map or playing the door
     * animations.
     */
    private static final long LONG = 20000;
    private EmulatorHarness game;

    @Before
    public void startNewGame() throws Exception {
        game = EmulatorHarness.startNewGame();
        game.play();
        // Level 1 starts at column 0 on the ground row (feet at y 336); landing there is the checkpoint.
        waitUntil("checkpointY", 311000);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private int num(String field) throws Exception {
        // Fields are byte, short or int; going through Number reads any of them as an int.
        return ((Number) game.get(field)).intValue();
    }

    private void waitUntil(final String field, final int value) throws Exception {
        game.waitFor(LONG, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls until the field holds value, compared as an int, so boxing does not matter
                // here.
                return num(field) == value;
            }
        });
    }

    private void waitForEffect(final int type) throws Exception {
        game.waitFor(LONG, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] types = game.get("effectTypes");
                // Scans only the first effectCount entries of the effect arrays; slots past it may
                // hold stale data.
                for (int n = num("effectCount") - 1; n >= 0; n--) {
                    if (types[n] == type) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Finishes the level from x, then waits until the next level nextLevel is played. */
    private void finishLevel(int x, int nextLevel) throws Exception {
        game.finishLevel(x);
        // Message 15 is the level-done text shown after walking off the right edge.
        assertEquals(15, num("messageIndex"));
        // A negative nextLevel means no level follows, so nothing more is waited for.
        if (nextLevel >= 0) {
            waitUntil("levelIndex", nextLevel);
            waitUntil("gameState", 1);
        }
    }

    @Test
    public void theLeftSoftKeyPicksTheAbilityAndFireUsesItAtItsCost() throws Exception {
        // Level 1 holds three energy pickups of 20 (boxes and drops), enough for the rock shower.
        int pickups = 0;
        byte[] types = game.get("effectTypes");
        byte[] kinds = game.get("effectKinds");
        for (int n = num("effectCount") - 1; n >= 0; n--) {
            // Placed effects of type 0 and kind 2 are the energy boxes; the loop below adds enemy
            // drops of item 2.
            if (types[n] == 0 && kinds[n] == 2) {
                pickups++;
            }
        }
        for (byte drop : (byte[]) game.get("dropItems")) {
            if (drop == 2) {
                pickups++;
            }
        }
        assertEquals(3, pickups);
        // 100 energy allows the 60 of the rock shower and then one shot of 30.
        game.set("energy", (byte) 100);
        // Ability 1 is selected at start; SOFT1 steps to 2.
        assertEquals(1, num("selectedAbility"));
        game.key("SOFT1");
        waitUntil("selectedAbility", 2);
        game.key("SELECT");
        // Using it takes 100 - 60 = 40.
        waitUntil("energy", 40);                      // the rock shower costs 60,
        game.waitFor("shaking", true);                // shakes the view
        waitForEffect(17);                            // and drops rocks
        waitUntil("playerAction", 0);
        game.key("SOFT1");
        // Two more SOFT1 presses go 2, 3 and then back to 1, the shot.
        game.key("SOFT1");                            // 3 wraps round to the shot
        waitUntil("selectedAbility", 1);
        game.key("SELECT");
        waitForEffect(6);                             // the shot flies ...
        // 40 - 30 = 10.
        assertEquals(10, num("energy"));              // ... for 30
        waitUntil("playerAction", 0);
        game.press("SELECT");                         // 10 is 20 short of a shot: the bar shows it
        // energyLoss shows the shortfall, 30 - 10 = 20, and the energy itself stays 10.
        waitUntil("energyLoss", 20);
        game.release("SELECT");
        assertEquals(10, num("energy"));
    }

    @Test
    public void spikesHurtOnceWhileFlickeringAndTheGapCostsALifeOrIsJumpedOver() throws Exception {
        // After finishing level 1, level 2's checkpoint is at column 16.
        finishLevel(760, 1);                           // level 2: spikes at columns 28-29, the gap at 46-48
        waitUntil("checkpointX", 16);
        // x 444 puts the player over the spike columns 28-29 and y 300000 just above them, so it
        // falls onto them.
        game.set("playerX", 444);
        game.set("playerY", 300000);
        // Health starts at 50, so one spike hit leaves 30.
        waitUntil("health", 30);                      // spikes take 20
        game.waitFor("playerVisible", false);         // and the player flickers
        Thread.sleep(1000);
        // A second of standing on the spikes costs nothing more while the player flickers.
        assertEquals(30, num("health"));              // still on the spikes, flickering: no more harm
        game.set("playerX", 700);
        game.press("RIGHT");                           // walks into the gap and falls out of the map
        waitUntil("livesLeft", 2);
        game.release("RIGHT");
        waitUntil("gameState", 1);
        // After a lost life the player is put back at the checkpoint: x 720 is column 45, the last
        // column before the gap, with health back at 50.
        assertEquals(720, num("playerX"));             // back where it last stood, at the gap's edge, healed
        assertEquals(50, num("health"));
        game.press("3");                               // a jump to the right clears the gap
        game.waitFor(LONG, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 49 × 16 - 12 = 772: the player is past the gap's last column and has landed
                // again at playerY 327000.
                return num("playerX") > 49 * 16 - 12 && num("playerY") == 327000;
            }
        });
        game.release("3");
        assertEquals(2, num("livesLeft"));
        // With one life left, walking left back into the gap ends the game (state 11).
        game.set("livesLeft", (byte) 1);
        game.press("LEFT");
        waitUntil("gameState", 11);                    // no life left: game over
        game.release("LEFT");
    }

    @Test
    public void upAtADoorLeadsOutOfItsPartnerAndALoneDoorEndsTheLevel() throws Exception {
        game.press("RIGHT");
        game.waitFor(LONG, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num("playerX") >= 36;
            }
        });
        game.release("RIGHT");
        // The player is at x 36 or more, in front of the door in column 3, where UP enters it.
        game.key("UP");                                 // door A: column 3 on the ground
        // Entering plays state 13, and leaving by the partner door plays state 14, before play
        // resumes.
        waitUntil("gameState", 13);
        waitUntil("gameState", 14);                     // door B closes behind the player ...
        waitUntil("gameState", 1);
        // 21 × 16 + 8 = 344.
        assertEquals(21 * 16 + 8, num("playerX"));      // ... at column 21 on the ledge
        // (15 × 16 - 25) × 1000 = 215000: the 25 px player standing on the ledge whose top is at
        // row 15.
        waitUntil("playerY", (15 * 16 - 25) * 1000);
        // 39 × 16 - 4 = 620, in front of the door with no partner; UP there shows the level-done
        // box instead.
        game.set("playerX", 39 * 16 - 4);               // the door at column 39 has no partner
        Thread.sleep(200);
        game.key("UP");
        waitUntil("gameState", 13);
        waitUntil("gameState", 28);
        assertEquals(15, num("messageIndex"));
    }

    @Test
    public void theRightEdgeLoadsTheNextLevelWhichContinueResumesAndTheLastEndsTheGame() throws Exception {
        finishLevel(760, 1);
        game.stop();
        // Stopping and starting again keeps RECORD_STORES, so the saved level 2 is offered as
        // Continue.
        game = EmulatorHarness.start();                 // level 2 was saved: Continue resumes it
        game.waitFor("gameState", (byte) 105);
        assertEquals("Continue", ((String[]) game.get("menuLabels"))[0]);
        game.key("SELECT");
        waitUntil("gameState", 1);
        assertEquals(1, num("levelIndex"));
        // Index 12 is the last of the 13 levels, so finishing it from x 1960 shows the end text
        // and loads no further level.
        game.set("levelIndex", (byte) 12);              // as if this were level 13
        finishLevel(1960, -1);
        waitUntil("gameState", 117);
        assertEquals(8, num("messageIndex"));           // the end text ...
        game.key("SOFT2");
        waitUntil("gameState", 105);                    // ... then the title menu
        assertFalse((Boolean) game.get("inGame"));
    }
}
