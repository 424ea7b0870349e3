/*
 * Tests of level 1 as the emulator runs it: walking, scrolling, jumping, crouching, opening a box,
 * stomping and shooting enemies, and shots stopping. Each test starts a new game and closes the
 * introduction. Positions are read and set in pixels for x and thousandths of a pixel for y.
 * Enemies are read from the parallel actor arrays and effects from the parallel effect arrays.
 * Several tests write into those arrays directly, because get returns the game's own array
 * objects.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Playing level 1 as the emulator drives it: moving, a level object, an enemy. */
public class PlayTest {
    /** Top of the 25 px player standing on level 1's ground row (row 21, y 336), in thousandths. */
    private static final int ON_GROUND = (21 * 16 - 25) * 1000;

    private EmulatorHarness game;

    @Before
    public void startNewGameAndPlay() throws Exception {
        game = EmulatorHarness.startNewGame();
        game.play();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private int integer(String name) throws Exception {
        return ((Number) game.get(name)).intValue();
    }

    private void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        game.waitFor(millis, condition);
    }

    @Test
    public void aHeldRightWalksAndScrollsTheViewUpJumpsAndLandsDownCrouches() throws Exception {
        // Level 1 starts the player at x 0.
        assertEquals(0, integer("playerX"));
        game.press("RIGHT");
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return integer("playerX") > 64;
            }
        });
        game.release("RIGHT");
        final int x = integer("playerX");
        // Past 48 px the view keeps the player 48 px from its left edge.
        assertEquals(x - 48, integer("tileX") * 16 + integer("offsetX"));
        // A one-element array, so the anonymous Callable can record the highest point across
        // polls.
        final int[] highest = { ON_GROUND };
        game.key("UP");
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                highest[0] = Math.min(highest[0], integer("playerY"));
                // Done once the player has left the ground and playerAction is back at 0, the
                // standing action.
                return highest[0] < ON_GROUND && integer("playerAction") == 0;
            }
        });
        // The jump rose more than 40 px, which is 40000 in thousandths.
        assertTrue("rose to " + highest[0], highest[0] < ON_GROUND - 40000);
        assertEquals(ON_GROUND, integer("playerY"));
        // A jump from standing moves the player straight up and down.
        assertEquals(x, integer("playerX"));
        game.press("DOWN");
        // DOWN held gives action 3, the crouch, and release returns to 0.
        game.waitFor("playerAction", (byte) 3);
        game.release("DOWN");
        game.waitFor("playerAction", (byte) 0);
    }

    @Test
    public void jumpingOnABoxOpensItAndItsPickupRaisesEnergyAndScore() throws Exception {
        // The energy box of level 1 stands at column 7 (x 112); the player stands just left of it.
        game.set("playerX", 106);
        assertEquals(0, integer("energy"));
        game.key("UP");
        waitUntil(8000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return integer("energy") == 20;
            }
        });
        // The pickup adds 20 energy and 150 score.
        assertEquals(150, integer("score"));
        // No type 0 effect may be left at x 112, so the box has gone.
        for (int n = 0; n < integer("effectCount"); n++) {
            assertTrue("the box is still there", ((byte[]) game.get("effectTypes"))[n] != 0
                    || ((int[]) game.get("effectX"))[n] != 112);
        }
    }

    @Test
    public void stompingEnemyOneKillsItAndItFallsAwayAddsItsScoreAndDropsItsPickup() throws Exception {
        // Enemy 1 of level 1 is a type 0 patrol on the ground that drops an energy pickup.
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int x = ((int[]) game.get("actorWorldX"))[1];
                // Waits until enemy 1 is between x 268 and 282 and walking right, so where it will
                // be is known.
                return x >= 268 && x <= 282 && ((int[]) game.get("actorDirections"))[1] > 0;
            }
        });
        final int y = ((int[]) game.get("actorWorldY"))[1];
        // y 268000 puts the player's top at 268 px, above the enemy, so the player falls onto it.
        game.set("playerY", 268000);
        game.set("playerX", ((int[]) game.get("actorWorldX"))[1] + 4);
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((byte[]) game.get("actorHitPoints"))[1] <= 0;
            }
        });
        // The score is exactly the kill score of enemy type 0.
        assertEquals(((int[]) game.get("killScores"))[0], integer("score"));
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Frame -12 is the frame it takes while falling away after death.
                return ((byte[]) game.get("actorFrames"))[1] == -12;
            }
        });
        assertTrue("fell away", ((int[]) game.get("actorWorldY"))[1] > y);
        // Its pickup drops where it died; the player, back on the ground beside it, picks it up.
        waitUntil(8000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return integer("energy") == 20;
            }
        });
        // 200 for the kill and 150 for the pickup.
        assertEquals(200 + 150, integer("score"));
    }

    @Test
    public void aShotTakesTwoOfTheChargingEnemysTenPointsAndItBlinks() throws Exception {
        // Finishing level 12 loads level 13, whose only enemy is the charging one.
        game.set("levelIndex", (byte) 11);
        game.finishLevel(760);
        game.waitFor("levelIndex", (byte) 12);
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // playerVelY 0 while in play means the player has landed after the level start.
                return integer("gameState") == 1 && integer("playerVelY") == 0;
            }
        });
        assertEquals(10, ((byte[]) game.get("actorHitPoints"))[0]);
        game.set("energy", (byte) 100);
        // 50 px left of the enemy, so the shot has a short straight flight to it.
        game.set("playerX", ((int[]) game.get("actorWorldX"))[0] - 50);
        game.key("SELECT");
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 10 - 8 = 2 hit points taken by one shot.
                return ((byte[]) game.get("actorHitPoints"))[0] == 8;
            }
        });
        int state = ((int[]) game.get("actorStates"))[0];
        // After a hit the enemy's state lies from 10 to 13.
        assertTrue("hit state " + state, state >= 10 && state <= 13);
    }

    @Test
    public void aShotEndsAtTheFirstEnemyOrWallItMeets() throws Exception {
        // Level 1's enemies 1 and 3 (hit points 1 each) stand on one spot in the player's line of fire.
        final byte[] points = game.get("actorHitPoints");
        int[] enemyX = game.get("actorWorldX");
        int[] enemyY = game.get("actorWorldY");
        game.set("energy", (byte) 100);
        // get returns the game's own arrays, so these writes move both enemies onto one spot 40 px
        // in front of the player.
        enemyX[1] = enemyX[3] = integer("playerX") + 40;
        enemyY[3] = enemyY[1];
        game.key("SELECT");
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return points[1] <= 0 || points[3] <= 0;
            }
        });
        Thread.sleep(300);
        // Only one of the two enemies may have lost its hit point, because the shot ends at the
        // first enemy it meets.
        assertTrue("one enemy hit", points[1] > 0 || points[3] > 0);
        // An enemy shot flying right at row 15 meets the wall at column 14 (x 224) while the player
        // stands within 66 px of the map's left edge.
        game.set("playerX", 60);
        // The new enemy shot goes into the first free slot, at index effectCount.
        int n = integer("effectCount");
        ((byte[]) game.get("effectTypes"))[n] = 9;
        ((byte[]) game.get("effectKinds"))[n] = 1;
        ((int[]) game.get("effectX"))[n] = 180;
        ((int[]) game.get("effectY"))[n] = 240;
        ((int[]) game.get("effectValues"))[n] = 6;
        // effectCount is raised only after every field of the slot is filled, so the game never
        // reads a half-built entry.
        game.set("effectCount", n + 1);
        final int[] farthest = { 0 };
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] types = game.get("effectTypes");
                for (int i = integer("effectCount") - 1; i >= 0; i--) {
                    if (types[i] == 9) {
                        // Records the shot's largest x while it exists; the wait ends once no type
                        // 9 effect is left.
                        farthest[0] = Math.max(farthest[0], ((int[]) game.get("effectX"))[i]);
                        return false;
                    }
                }
                return true;
            }
        });
        // 224 is 14 × 16, the wall's left side, so the shot never got past it.
        assertTrue("flew on to x " + farthest[0], farthest[0] < 224);
    }
}
