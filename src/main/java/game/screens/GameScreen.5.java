package game.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// This file holds the part of the GameScreen class that advances one frame of play:
// it moves enemies, platforms, crates, effects and the player, resolves collisions, and scrolls the view.
// Members used here and declared in other parts:
//   frameTable (static byte[][])
//   private void drawView()
//   private void scrollView(int dx, int dy)
//   private void startLevel(int x, int y)
//   public void updateTransition()
//   public void moveEnemy(int index, int type, boolean flag)
//   private void damageEnemy(int index, int type, int amount)
//   private void takeDamage(int kind, int amount)
//   private void removeEffect(int index)
//   private void addEffect(byte kind, byte sub, int x, int y, int speed)
//   private byte getTileType(int index)
//   public int cos(int angle)
//   int sine(int angle)
//   public void setSpriteFrame(byte frame, byte sub, byte flags)
//   void startGame(byte, byte, byte)
//   void playSound(byte, byte)
public class GameScreen extends Canvas implements Runnable {

	/**
	 * Key ranges are taken from the first and last entries of frameTable rows 3 and 10, and
	 * heldKey is compared against them.
	 */
	private static final byte moveLeftKeyMin = GameScreen.frameTable[3][0];

	private static final byte moveLeftKeyMax = GameScreen.frameTable[3][GameScreen.frameTable[3].length - 1];

	private static final byte moveRightKeyMin = GameScreen.frameTable[10][0];

	private static final byte moveRightKeyMax = GameScreen.frameTable[10][GameScreen.frameTable[10].length - 1];

	private int[] itemX;

	private int[] itemY;

	private int[] enemyVelY;

	private int[] colBuffer;

	private int[] enemyJumpSpeed;

	private byte pendingAction;

	private int mapWidth;

	private int mapHeight;

	private int mapPixelWidth;

	private int mapPixelHeight;

	private byte[] tileMap;

	private byte[] tileFlags;

	private byte mapVariant;

	private byte idleCounter;

	private long pauseStartTime;

	private int targetX;

	private int targetY;

	private int menuCount;

	private int playerTargetY;

	private Image[] tileImages;

	private boolean blinkOn;

	private boolean blinkPending;

	private boolean stopped;

	private boolean grounded;

	private boolean onFloatingBlock;

	private int playerX;

	private int playerY;

	private int checkpointX;

	private int checkpointY;

	private int activeIndex;

	private byte livesLeft;

	private byte energy2;

	private byte energy;

	private byte cooldownTicks;

	private long hitTimeMillis;

	private byte iconFrame;

	private int score;

	private byte bombCount;

	private int hitCount;

	private int playerVelY;

	private int crouchOffset;

	private byte heldKey;

	private byte dpadState;

	private byte actorKind;

	private long blinkTimeMillis;

	private long lastInputTime;

	private int lastPlayerX;

	private int groundY;

	private int[] hazardXs;

	private int[] hazardYs;

	private int[] animTimers;

	private int[] animFrames;

	private byte[] objType;

	private boolean[] flags;

	private int lastPeriod;

	private int[] blockX;

	private int[] blockY2;

	private int[] blockHitState;

	private long[] blockTimer;

	private int[] bonusX;

	private int[] bonusY;

	private int entityCount;

	private byte[] effectTypes;

	private byte[] effectKinds;

	private int[] entityX;

	private int[] entityY;

	private int[] effectValues;

	private long[] effectStartTimes;

	private int[] blockX2;

	private int[] blockY;

	private byte[] animPhase;

	private byte[] blockObjectIndex;

	private byte[] animType;

	private byte[] animDir;

	private byte[] actorTypes;

	private byte[] doorFlags;

	private int[] actorWorldX;

	private int[] actorWorldY;

	private int[] actorDirections;

	private int[] actorHoldTimer;

	private int[] actorStates;

	private long[] actorTimes;

	private byte[] actorStep;

	private boolean needsRedraw;

	private int menuIndex3;

	private long lastHitTime;

	private int keyCode;

	private boolean actionPending;

	private byte gameState;

	private byte nextScreenState;

	private byte animTicks;

	private byte phase;

	private boolean soundOn;

	private int level;

	/**
	 * spriteWidths, spriteHeights and dropTypes are indexed by enemy type; entityWidths and
	 * entityHeights by effect type.
	 */
	private static final byte[] spriteWidths = { 16, 16, 16, 16, 25, 25,
			25, 25, 16, 25, 25, 47 };

	private static final byte[] spriteHeights = { 17, 13, 16, 16, 25, 25,
			25, 25, 16, 25, 25, 25 };

	private static final byte[] dropTypes = { 3, -1, -1, -1, -1, 3, 3, 5, 3, -1,
			-1, -1 };

	private static final byte[] entityWidths = { 22, 22, 16, 16, 16, 16,
			14, 6, 16, 22, 16, 16, 16, 16, 32, 25, 32, 32 };

	private static final byte[] entityHeights = { 16, 16, 16, 15, 16, 12,
			8, 6, 16, 10, 16, 16, 16, 17, 32, 25, 33, 33 };

	private static final byte playerSpriteWidth = entityWidths[6];

	private static final byte playerSpriteHeight = entityHeights[6];

	private static final byte hazardWidth = entityWidths[15];

	private static final byte hazardHeight = entityHeights[15];

	private static final byte coinWidth = entityWidths[17];

	private static final byte coinHeight = entityHeights[17];

	private static final byte spawnWidth = entityWidths[0];

	private static final byte[] abilityCosts = { 0, 30, 60, 40 };

	
	/**
	 * Advances one frame of play. playerY and playerVelY are in thousandths of a pixel (12000 = 12
	 * px). playerY is the top of a 25-pixel-tall player, so putting the feet on surface s uses s *
	 * 1000 - 25000. groundY and lastPlayerX keep the start-of-frame position for direction and
	 * crossing tests.
	 */
	private void updateFrame() {
		
		lastPlayerX = playerX;
		groundY = playerY / 1000;

		
		// Nothing moves in these states.
		switch (gameState) {
		case 11:
		case 21:
		case 22:
		case 27:
			return;
		default:
			
			// Walking enemies.
			grounded = false;
			onFloatingBlock = false;
			// Any exception ends this section for the frame, and the update continues with the
			// next section.
			try {
				for (int i = itemX.length - 1; i >= 0; i--) {
					// enemyVelY is the horizontal step and colBuffer the vertical step of each
					// walker. The tile below is probed at the walker's centre column, 32 px under
					// its top.
					int fy = (itemY[i] + 32) / 16;
					int fx = (itemX[i] + 16) / 16;
					if (fy < mapHeight && fx < mapWidth) {
						int fi = fy * mapWidth + fx;
						byte type = getTileType(fi);
						// A solid tile under a slope counts as the slope.
						if (type == 1) {
							byte type2 = getTileType(fi - mapWidth);
							if (type2 == 5 || type2 == 4) {
								type = type2;
							}
						}
						switch (type) {
						case 1:
						case 6:
							colBuffer[i] = 0;
							break;
						case 4:
							if (enemyVelY[i] > 0)
								colBuffer[i] = -4;
							else
								colBuffer[i] = 4;
							break;
						case 5:
							if (enemyVelY[i] > 0)
								colBuffer[i] = 4;
							else
								colBuffer[i] = -4;
							break;
						default:
							colBuffer[i] = 4;
							break;
						}
						// Turn around at walls.
						if (enemyVelY[i] > 0
								&& getTileType(itemY[i] / 16 * mapWidth
										+ (itemX[i] + 32) / 16) == 1)
							enemyVelY[i] = -4;
						else if (enemyVelY[i] < 0
								&& getTileType(itemY[i] / 16 * mapWidth + itemX[i]
										/ 16) == 1)
							enemyVelY[i] = 4;
						// Tile 59 stops the horizontal movement.
						if (enemyVelY[i] != 0
								&& tileMap[(itemY[i] + 16) / 16
										* mapWidth + (itemX[i] + 16)
										/ 16] == 59) {
							enemyVelY[i] = 0;
						}
					} else {
						// Walkers more than 5 tiles past a map edge are parked 160 px beyond it,
						// so the tile tests above keep being skipped for them.
						if (fy > mapHeight + 5) {
							itemY[i] = mapPixelHeight + 160;
						}
						if (fx > mapWidth + 5) {
							itemX[i] = mapPixelWidth + 160;
						}
					}
					// Walkers heading right that the player is not riding lose 1 px per frame, so
					// a speed of 4 moves them 3 px. They also fall 1 px less per frame.
					itemX[i] += enemyVelY[i];
					if (enemyVelY[i] > 0 && pendingAction != i) {
						itemX[i]--;
						if (colBuffer[i] > 0)
							itemY[i]--;
					}
					itemY[i] += colBuffer[i];
				}
			} catch (Exception e) {
			}
			// Moving platforms.
			try {
				int pmy = groundY + 25;
				int period = lastPeriod;
				for (int i = hazardXs.length - 1; i >= 0; i--) {
					switch (objType[i]) {
					// Platforms steered by direction tiles.
					case 3:
					case 0:
						if (flags[i])
							continue;
						// Direction tiles are read only when the platform sits exactly on the
						// 16-pixel grid. Steps of 2 bring it back onto the grid every 8 frames.
						// Tile 25 stops it and sets flags, which only landing on a type 3 platform
						// clears.
						if (hazardXs[i] % 16 == 0
								&& hazardYs[i] % 16 == 0) {
							int cx = (hazardXs[i] + 16) / 16;
							byte type = getTileType(hazardYs[i] / 16
									* mapWidth + cx);
							switch (type) {
							case 9:
								animTimers[i] = 0;
								animFrames[i] = 2;
								break;
							case 8:
								animTimers[i] = 0;
								animFrames[i] = -2;
								break;
							case 10:
								animTimers[i] = -2;
								animFrames[i] = 0;
								break;
							case 11:
								animTimers[i] = 2;
								animFrames[i] = 0;
								break;
							case 25:
								animTimers[i] = 0;
								animFrames[i] = 0;
								flags[i] = true;
								break;
							}
						}
						hazardXs[i] += animTimers[i];
						hazardYs[i] += animFrames[i];
						break;
					// Springboard.
					case 1:
						// Once the player stands on the springboard, it sinks 4+6+8 = 18 px and
						// then rises 4+6+8 = 18 px, ending at its start height. At the end of the
						// rise the rider is launched with -12000.
						if (animFrames[i] == 0 && activeIndex == i) {
							animFrames[i] = 4;
						}
						if (animFrames[i] > 0) {
							hazardYs[i] += animFrames[i];
							animFrames[i] += 2;
							if (animFrames[i] == 10)
								animFrames[i] = -4;
						} else if (animFrames[i] < 0) {
							hazardYs[i] += animFrames[i];
							animFrames[i] -= 2;
							if (animFrames[i] == -10) {
								if (activeIndex == i) {
									setSpriteFrame((byte) 1, (byte) 3,
											dpadState);
									playerVelY = -12000;
									activeIndex = -1;
								}
								animFrames[i] = 0;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
			}
			// Objects moving on circular paths.
			try {
				if (animType != null) {
					for (int i = 0; i < animType.length; i++) {
						byte type = animType[i];
						byte p = animPhase[i];
						int cos = cos(p);
						int sin = sine(p);
						int j = blockObjectIndex[i];
						int m = 4;
						switch (type) {
						// Type 11 uses the larger factor 6 and then falls through to the swing of
						// type 3.
						case 11:
							m = 6;
						case 3:
							// Phases stay in 0..127. Type 3 swings between 0 and 64, and type 4
							// between 32 and 96. A negative phase wraps by adding 128.
							if (animPhase[i] <= 0)
								animDir[i] = 2;
							else if (animPhase[i] >= 64)
								animDir[i] = -2;
							animPhase[i] += animDir[i];
							if (animPhase[i] < 0)
								animPhase[i] = (byte) (128 + animPhase[i]);
							break;
						case 4:
							if (animPhase[i] <= 32)
								animDir[i] = 2;
							else if (animPhase[i] >= 96)
								animDir[i] = -2;
							animPhase[i] += animDir[i];
							break;
						case 5:
							if (animPhase[i] > 64 && animPhase[i] <= 96)
								animDir[i] = 2;
							else if (animPhase[i] < 64 && animPhase[i] >= 32)
								animDir[i] = -2;
							animPhase[i] += animDir[i];
							if (animPhase[i] < 0)
								animPhase[i] = (byte) (128 + animPhase[i]);
							break;
						default:
							animPhase[i] = (byte) ((animPhase[i] + 2) % 128);
							break;
						}
						// m * 8000 is 32000 for m = 4, the same factor used for the extra
						// platforms below. animTimers keeps this frame's horizontal change, so a
						// rider on the platform is carried by it.
						if (type <= 8) {
							int temp = hazardXs[j];
							hazardXs[j] = blockX2[i] + m * 8000 * cos / 1000000
									+ 4 - 16;
							hazardYs[j] = blockY[i] + m * 8000 * sin / 1000000
									+ 4 - 8;
							animTimers[j] = hazardXs[j] - temp;
						} else {
							entityX[j] = blockX2[i] + m * 8000 * cos / 1000000
									+ 4 - hazardWidth / 2;
							entityY[j] = blockY[i] + m * 8000 * sin / 1000000
									+ 4 - hazardHeight / 2;
						}
						int temp, t;
						switch (type) {
						case 1:
							// A phase offset of 64 is half the 128 cycle, which places the second
							// platform opposite the first. Offsets of 42 and 84 split the cycle
							// into about three equal parts.
							t = (p + 64) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = hazardXs[j];
							hazardXs[j] = blockX2[i] + 32000 * cos / 1000000
									+ 4 - 16;
							hazardYs[j] = blockY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							animTimers[j] = hazardXs[j] - temp;
							break;
						case 2:
							t = (animPhase[i] + 42) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = hazardXs[j];
							hazardXs[j] = blockX2[i] + 32000 * cos / 1000000
									+ 4 - 16;
							hazardYs[j] = blockY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							animTimers[j] = hazardXs[j] - temp;
							t = (animPhase[i] + 84) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = hazardXs[j];
							hazardXs[j] = blockX2[i] + 32000 * cos / 1000000
									+ 4 - 16;
							hazardYs[j] = blockY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							animTimers[j] = hazardXs[j] - temp;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
			// Falling platforms drop some time after being stepped on.
			for (int i = blockX.length - 1; i >= 0; i--) {
				// blockTimer is 0 while untouched, a positive time once stepped on, and negative
				// once gone. 800 ms after the step, the two tiles under the block lose every flag
				// bit but 0x80. blockTimer then gets a value far in the past, so the block keeps
				// dropping 9 px per frame.
				if (blockTimer[i] > 0) {
					long lasttime = System.currentTimeMillis() - blockTimer[i];
					if (lasttime > 800) {
						if (blockHitState[i] != 0) {
							tileFlags[blockY2[i] / 16 * mapWidth
									+ blockX[i] / 16] &= 0x80;
							tileFlags[blockY2[i] / 16 * mapWidth
									+ blockX[i] / 16 + 1] &= 0x80;
							blockHitState[i] = 0;
							blockTimer[i] = 800 + blockY2[i] * 1000;
						}
						blockY2[i] += 9;
						if (blockY2[i] >= mapPixelHeight) {
							// Negating marks the block as gone. Both this loop and the landing
							// test skip negative timers.
							blockTimer[i] = -blockTimer[i];
						}
					}
				}
			}
			// Crates fall when nothing is below them.
			int i;
			for (i = bonusX.length - 1; i >= 0; i--) {
				int x = bonusX[i];
				// A crate drops 8 px per frame only when the tiles under both bottom corners, 5 px
				// in from each side, are type 0.
				byte type1 = getTileType((bonusY[i] + 32 + 2) / 16
						* mapWidth + (x + 5) / 16);
				byte type2 = getTileType((bonusY[i] + 32 + 2) / 16
						* mapWidth + (x + 32 - 5) / 16);
				if (type1 == 0 && type2 == 0)
					bonusY[i] += 8;
			}
			// Camera moving back to the player after a level start.
			if (gameState == 10) {
				int xOffset = 0;
				int yOffset = 0;
				if (targetX != playerX) {
					int lastX = playerX;
					if (targetX < playerX) {
						playerX -= level;
						if (targetX > playerX)
							playerX = targetX;
						xOffset = playerX - lastX;
					} else {
						playerX += level;
						if (targetX < playerX)
							playerX = targetX;
						xOffset = playerX - lastX;
					}
				}
				if (targetY != playerY) {
					int lastY = playerY;
					if (targetY < playerY) {
						playerY -= level * 1000;
						if (targetY > playerY)
							playerY = targetY;
						yOffset = (playerY - lastY) / 1000;
					} else {
						playerY += level * 1000;
						if (targetY < playerY)
							playerY = targetY;
						yOffset = (playerY - lastY) / 1000;
					}
				}
				if (xOffset == 0 && yOffset == 0) {
					if (pauseStartTime == 0)
						pauseStartTime = System.currentTimeMillis();
					if (System.currentTimeMillis() - pauseStartTime > 4000) {
						playerX = menuCount;
						playerY = playerTargetY;
						blinkOn = true;
						drawView();
						menuIndex3 = 0;
						lastInputTime = System.currentTimeMillis();
						gameState = 22;
						nextScreenState = 1;
					}
				} else {
					scrollView(xOffset, yOffset);
					phase++;
					if (phase >= 4 && level < 7) {
						phase = 0;
						level++;
					}
				}
				return;
			}
			// Carried by a platform or riding an enemy.
			if (activeIndex != -1) {
				playerX += animTimers[activeIndex];
				playerY = hazardYs[activeIndex] * 1000 - 25000;
			}
			if (pendingAction != -1) {
				playerX = itemX[pendingAction] + 16 - 12;
				playerY = (itemY[pendingAction] + 15) * 1000 - 25000;
			}
			int pox = playerX;
			int poy = playerY / 1000;
			try {
				if (actionPending && energy2 > 0 && gameState == 1) {
					switch (keyCode) {
					case -1:
						// Select the next ability.
						iconFrame++;
						if (iconFrame == 4)
							iconFrame = 0;
						needsRedraw = true;
						actionPending = false;
						break;
					case Canvas.UP:
					case Canvas.KEY_NUM2: {
						lastInputTime = System.currentTimeMillis();
						if (actorKind == 8 || actorKind == 7)
							break;
						int y = (groundY + 25 - 3) / 16;
						byte type = getTileType(y * mapWidth + (lastPlayerX + 12)
								/ 16);
						byte type2 = getTileType((y - 1) * mapWidth
								+ (lastPlayerX + 12) / 16);
						if (type != 14 && type != 6 && type2 != 14) {
							if (actorKind != 5) {
								updateTransition();
								break;
							}
							actionPending = false;
							setSpriteFrame((byte) 0, (byte) 0, (byte) 0);
							playerY = ((y + 1) * 16 - 25) * 1000;
							break;
						}
						// Climbing up.
						if (actorKind != 5) {
							setSpriteFrame((byte) 5, (byte) 7, dpadState);
						} else if (animTicks >= 3) {
							if (crouchOffset == 0) {
								crouchOffset = 10;
							} else {
								crouchOffset = 0;
							}
						}
						playerY -= 2000;
						break;
					}
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						lastInputTime = System.currentTimeMillis();
						if (actorKind == 11)
							break;
						if (pendingAction != -1) {
							crouchOffset = 10;
							break;
						}
						if (actorKind == 8 || actorKind == 7)
							break;
						// crouchOffset is 0 or 10 and records the facing. The first press toward
						// the other side only turns the player; later presses move 4 px. On a
						// slope in the previous frame, the vertical speed is also set to 4320.
						if (crouchOffset == 0) {
							crouchOffset = 10;
						} else {
							playerX -= 4;
							if (soundOn)
								playerVelY = 4320;
						}
						break;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						lastInputTime = System.currentTimeMillis();
						if (actorKind == 11)
							break;
						if (pendingAction != -1) {
							crouchOffset = 0;
							break;
						}
						if (actorKind == 8 || actorKind == 7)
							break;
						if (crouchOffset == 10) {
							crouchOffset = 0;
						} else {
							playerX += 4;
							if (soundOn)
								playerVelY = 4320;
						}
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8: {
						lastInputTime = System.currentTimeMillis();
						if (actorKind == 8 || actorKind == 7)
							break;
						int y = (groundY + 25) / 16;
						byte type = getTileType(y * mapWidth + (lastPlayerX + 12)
								/ 16);
						if (type != 14 && type != 6) {
							if (actorKind == 5) {
								actionPending = false;
								setSpriteFrame((byte) 0, (byte) 0, (byte) 0);
								playerY = (y * 16 - 25) * 1000;
								break;
							}
							if (actorKind == 0) {
								setSpriteFrame((byte) 3, (byte) 1, (byte) 1);
							}
							break;
						}
						// Climbing down.
						if (actorKind != 5) {
							setSpriteFrame((byte) 5, (byte) 7, dpadState);
							if (crouchOffset == 0) {
								crouchOffset = 10;
							} else {
								crouchOffset = 0;
							}
						}
						playerY += 2000;
						if (animTicks >= 3) {
							if (crouchOffset == 0) {
								crouchOffset = 10;
							} else {
								crouchOffset = 0;
							}
						}
						break;
					}
					case Canvas.FIRE:
						if (actorKind == 8 || actorKind == 7)
							break;
						// Use the selected ability if there is enough energy.
						if (iconFrame != 0 && energy >= abilityCosts[iconFrame]) {
							needsRedraw = true;
							if (iconFrame == 1) {
								if (actorKind == 1) {
									setSpriteFrame((byte) 1, (byte) 9, (byte) 0);
									if (crouchOffset == 0) {
										// Facing right, the shot starts at playerX + 16 and moves
										// +6. Facing left, it starts at playerX + 9 - 14 = playerX
										// - 5 and moves -6.
										addEffect((byte) 6, (byte) 0, playerX + 16,
												groundY + 11, 6);
									} else {
										addEffect((byte) 6, (byte) 0, playerX + 9
												- playerSpriteWidth, groundY + 11, -6);
									}
									playerVelY = 0;
									energy -= abilityCosts[iconFrame];
								} else if (actorKind == 0) {
									setSpriteFrame((byte) 7, (byte) 6, (byte) 0);
									energy -= abilityCosts[iconFrame];
								}
							} else if (actorKind == 0) {
								setSpriteFrame((byte) 8, (byte) 5, (byte) 0);
								energy -= abilityCosts[iconFrame];
							}
						} else if (iconFrame != 0) {
							hitTimeMillis = System.currentTimeMillis();
							// The shortfall is stored as a byte. For example, a cost of 60 with
							// energy 45 gives 15.
							cooldownTicks = (byte) (abilityCosts[iconFrame] - energy);
							needsRedraw = true;
						}
						actionPending = false;
						break;
					case Canvas.KEY_NUM1:
						lastInputTime = System.currentTimeMillis();
						if (actorKind != 8 && actorKind != 7) {
							if (crouchOffset == 0)
								crouchOffset = 10;
							if (pendingAction != -1) {
								playerX -= 3;
							} else {
								playerX -= 3;
							}
						}
						updateTransition();
						break;
					case Canvas.KEY_NUM3:
						lastInputTime = System.currentTimeMillis();
						if (actorKind != 8 && actorKind != 7) {
							if (crouchOffset == 10)
								crouchOffset = 0;
							if (pendingAction != -1) {
								playerX += 3;
							} else {
								playerX += 3;
							}
						}
						updateTransition();
						break;
					}
				}
				// Player was hit: restart at the checkpoint or end the game.
				if (actorKind == 10) {
					if (!blinkOn
							&& System.currentTimeMillis() - lastHitTime > 2000) {
						if (livesLeft == 0) {
							gameState = 27;
							nextScreenState = 11;
							menuIndex3 = 0;
						} else {
							needsRedraw = true;
							startLevel(checkpointX, checkpointY);
							blinkOn = false;
							blinkPending = true;
							blinkTimeMillis = System.currentTimeMillis();
						}
					}
					return;
				}
			} catch (Exception e) {
			}
			// soundOn is cleared only after input is handled, so the LEFT and RIGHT keys above see
			// the value left by the previous frame. Below, it is set again when the feet meet a
			// type 4 or 5 tile, and while set it turns off the horizontal wall test.
			soundOn = false;
			try {
				if (actorKind < 10) {
					boolean can_move = true;
					if (gameState == 13 || gameState == 14)
						can_move = false;
					// On a ladder while climbing.
					if (actorKind == 5) {
						int fx = (playerX + 12) / 16;
						byte type1 = getTileType((groundY + 25) / 16
								* mapWidth + fx);
						byte type2 = getTileType((groundY + 25) / 16
								* mapWidth + fx - mapWidth);
						if (type1 == 14 || type1 == 6 || type2 == 14) {
							can_move = false;
						}
					}
					// Reached the right end of the map.
					if (playerX + 25 >= mapPixelWidth) {
						startGame((byte) 15, (byte) 22, (byte) 24);
						playSound((byte) 2, (byte) 1);
					}
					if (pendingAction != -1) {
						can_move = false;
						boolean dead1 = false;
						int my = ((playerY / 1000) + 25) / 16;
						if (my - 2 - 1 >= mapHeight) {
							dead1 = true;
						}
						if (dead1) {
							playSound((byte) (4 + mapVariant), (byte) -1);
							if (--livesLeft == 0) {
								gameState = 27;
								nextScreenState = 11;
								menuIndex3 = 0;
								return;
							}
							gameState = 22;
							nextScreenState = 1;
							startLevel(checkpointX, checkpointY);
							blinkOn = false;
							blinkPending = true;
							blinkTimeMillis = System.currentTimeMillis() + 2000;
							return;
						}
					}
					
					if (can_move) {
						if (actorKind == 5)
							setSpriteFrame((byte) 0, (byte) 0, dpadState);
						playerX += hitCount / 1000;
						// Knockback slows down.
						if (hitCount > 0)
							hitCount -= 720;
						else if (hitCount < 0)
							hitCount += 720;
						// Gravity.
						if (playerVelY < 9000)
							playerVelY += 720;
						if (playerVelY > 16000)
							playerVelY -= 720;
						playerY = playerY + playerVelY;
						int px = playerX + 12;
						int fx = px / 16;
						byte fxOffset = (byte) (px % 16);
						int py = playerY / 1000 + 25;
						int fy = py / 16;
						byte fyOffset = (byte) (py % 16);
						// Fell out of the map.
						if (fy - 2 - 1 >= mapHeight) {
							playSound((byte) (4 + mapVariant), (byte) -1);
							if (--livesLeft == 0) {
								gameState = 27;
								nextScreenState = 11;
								menuIndex3 = 0;
								return;
							}
							gameState = 22;
							nextScreenState = 1;
							startLevel(checkpointX, checkpointY);
							blinkOn = false;
							blinkPending = true;
							blinkTimeMillis = System.currentTimeMillis() + 2000;
							return;
						}
						// Clamping keeps the tile lookups below within the map rows.
						if (fy >= mapHeight)
							fy = mapHeight - 1;
						
						// Falling: look for something to land on.
						if (playerVelY > 0) {
							byte type = getTileType(fy * mapWidth + fx);
							// Tile types 1 to 6 are solid for landing. Any other type falls
							// through to the object checks.
							if (type <= 0 || type >= 7) {
								boolean stand = true;
								// Falling platforms.
								for (int j = blockX.length - 1; j >= 0; j--) {
									// The foot point is px (centre column) and py (feet), and
									// these objects are 32 px wide. The first contact sets
									// blockTimer, which starts the drop delay.
									if (blockTimer[j] >= 0
											&& px >= blockX[j]
											&& px <= blockX[j] + 32
											&& py >= blockY2[j]
											&& py < blockY2[j] + 16) {
										stand = false;
										playerY = blockY2[j] * 1000 - 25000;
										playerVelY = 0;
										onFloatingBlock = true;
										if (blockTimer[j] == 0)
											blockTimer[j] = System
													.currentTimeMillis();
										break;
									}
								}
								// Crates.
								for (int j = bonusX.length - 1; j >= 0; j--) {
									if (px >= bonusX[j]
											&& px <= bonusX[j] + 32
											&& py >= bonusY[j]
											&& py < bonusY[j] + 32) {
										stand = false;
										grounded = true;
										playerVelY = 0;
										playerY = bonusY[j] * 1000 - 25000;
										break;
									}
								}
								// Moving platforms.
								if (playerVelY != 0) {
									activeIndex = -1;
									for (int j = hazardXs.length - 1; j >= 0; j--) {
										if (px >= hazardXs[j]
												&& px <= hazardXs[j] + 32
												&& py >= hazardYs[j]
												&& py < hazardYs[j] + 16) {
											int ty = hazardYs[j] + 8;
											if (animFrames[j] < 0)
												ty -= animFrames[j];
											// The player lands only if the feet were at or above
											// the platform top at the start of the frame. While a
											// springboard rises (animFrames negative), its top is
											// moved down by that amount.
											if (groundY + 25 <= ty) {
												stand = false;
												if (keyCode == Canvas.UP)
													actionPending = false;
												stopped = false;
												activeIndex = j;
												playerVelY = 0;
												playerY = hazardYs[j] * 1000 - 25000;
												if (objType[j] == 3)
													flags[j] = false;
												break;
											}
										}
									}
								}
								// Riding on an enemy.
								if (playerVelY != 0) {
									pendingAction = -1;
									for (int j = itemX.length - 1; j >= 0; j--) {
										if (px >= itemX[j] + 5
												&& px <= itemX[j] + 32 - 5
												&& py >= itemY[j] + 15
												&& py < itemY[j] + 32) {
											stand = false;
											if (keyCode == Canvas.UP)
												actionPending = false;
											stopped = false;
											pendingAction = (byte) j;
											playerVelY = 0;
											// Landing on a stopped walker starts it moving at its
											// enemyJumpSpeed.
											if (enemyVelY[j] == 0)
												enemyVelY[j] = enemyJumpSpeed[j];
											playerX = itemX[j] + 16 - 12;
											playerY = (itemY[j] + 15) * 1000 - 25000;
											break;
										}
									}
								}
								if (stand) {
									stopped = false;
									if (actorKind != 1 && actorKind != 8)
										setSpriteFrame((byte) 1, (byte) 4,
												dpadState);
								}
							} else {
								activeIndex = -1;
								boolean land = true;
								// Slopes.
								if (type == 5) {
									soundOn = true;
									// The type 5 surface is fy * 16 + fxOffset, lower toward the
									// right; fxOffset 4 puts the feet 4 px into the tile. Type 4
									// mirrors it with 15 - fxOffset. The feet snap only once they
									// are at or below that surface.
									if (fyOffset < fxOffset) {
										land = false;
									} else {
										playerVelY = 0;
										playerY = (fy * 16 + fxOffset) * 1000 - 25000;
										stopped = false;
										land = false;
									}
								} else if (type == 4) {
									soundOn = true;
									if (fyOffset < 15 - fxOffset) {
										land = false;
									} else {
										playerVelY = 0;
										playerY = (fy * 16 + 16 - 1 - fxOffset)
												* 1000 - 25000;
										stopped = false;
										land = false;
									}
								}
								if (land) {
									// The row above is also checked, so feet that have already
									// passed into the next tile still snap to a slope in the tile
									// above.
									byte type1 = getTileType((fy - 1)
											* mapWidth + fx);
									if (type1 == 5) {
										soundOn = true;
										if (16 + fyOffset < fxOffset)
											land = false;
										else {
											playerVelY = 0;
											playerY = ((fy - 1) * 16 + fxOffset)
													* 1000 - 25000;
											stopped = false;
											land = false;
										}
									} else if (type1 == 4) {
										soundOn = true;
										if (16 + fyOffset < 15 - fxOffset)
											land = false;
										else {
											playerVelY = 0;
											playerY = ((fy - 1) * 16 + 16 - 1 - fxOffset)
													* 1000 - 25000;
											stopped = false;
											land = false;
										}
									}
								}
								if (land) {
									playerVelY = 0;
									playerY = fy * 16 * 1000 - 25000;
									stopped = false;
									if (type == 2) {
										land = false;
										takeDamage(20, 0);
									}
									// i is the crate loop counter, which that loop always leaves
									// at -1, so the checkpoint is saved whenever land is still
									// true. Landing on a type 2 tile clears land first, so that
									// tile never becomes a checkpoint.
									if (i < 0 && land) {
										checkpointX = playerX;
										checkpointY = playerY;
									}
								}
							}
							if (playerVelY == 0) {
								if (actorKind == 1) {
									lastInputTime = System.currentTimeMillis();
									setSpriteFrame((byte) 0, dpadState,
											dpadState);
								}
								if (keyCode == Canvas.KEY_NUM1
										|| keyCode == Canvas.KEY_NUM3) {
									actionPending = false;
								}
							} else if ((heldKey >= moveLeftKeyMin && heldKey <= moveLeftKeyMax)
									|| (heldKey >= moveRightKeyMin && heldKey <= moveRightKeyMax && playerVelY > 3000)) {
								setSpriteFrame((byte) 1, (byte) 4, dpadState);
							}
						}

						// Rising: bump the head on a ceiling.
						int ply = playerY / 1000;
						if (ply < groundY) {
							byte type = getTileType(ply / 16
									* mapWidth + fx);
							// When rising into a solid tile, this frame's vertical step is undone
							// and the speed is zeroed.
							if (type > 0 && type < 7) {
								playerY -= playerVelY;
								playerVelY = 0;
								stopped = true;
							}
							if (heldKey >= moveLeftKeyMin && heldKey <= moveLeftKeyMax
									&& playerVelY > -1000) {
								setSpriteFrame((byte) 1, (byte) 10, dpadState);
							}
						}
					}
					// Horizontal collision with walls.
					int y = playerY / 1000;
					int ty = y / 16;
					// The clamp keeps all three scanned rows inside the map.
					if (ty + 2 >= mapHeight)
						ty = mapHeight - 1 - 2;
					byte pyOffset = (byte) (y % 16);
					boolean move = true;
					int fx0;
					// fx0 is the front edge: playerX + 20 when moving right, playerX + 5 when
					// moving left, and chosen by facing when standing still.
					if (playerX > lastPlayerX)
						fx0 = playerX + 20;
					else if (playerX < lastPlayerX)
						fx0 = playerX + 5;
					else if (crouchOffset != 0)
						fx0 = playerX + 20;
					else
						fx0 = playerX + 5;
					int tx = fx0 / 16;
					if (!soundOn && pendingAction == -1) {
						if (playerX >= 0) {
							// Scans 2 tile rows, or 3 when the top is more than 7 px into its
							// tile. For example, y = 104 gives pyOffset 8 and 3 rows, while y =
							// 100 gives 2 rows. Only types 1 to 3 block; slopes do not.
							int end = 2;
							if (9 - (16 - pyOffset) > 0)
								end++;
							while (end > 0) {
								byte type = getTileType(ty * mapWidth + tx);
								if (type > 0 && type < 4) {
									move = false;
									hitCount = 0;
									if (playerX > lastPlayerX)
										playerX = tx * 16 - 20;
									else if (playerX < lastPlayerX)
										playerX = (tx + 1) * 16 - 5;
									else if (crouchOffset != 0)
										playerX = tx * 16 - 20;
									else
										playerX = (tx + 1) * 16 - 5;
									break;
								}
								end--;
								ty++;
							}
						} else {
							move = false;
							hitCount = 0;
							playerX = 0;
						}
					}
					if (move) {
						y += 12;
						// Pushing crates.
						for (int j = bonusX.length - 1; j >= 0; j--) {
							if (fx0 >= bonusX[j]
									&& fx0 <= bonusX[j] + 32
									&& y >= bonusY[j]
									&& y < bonusY[j] + 32) {
								// Pushing starts only after more than 10 consecutive moving frames
								// against the crate. Tile 25 beyond the crate blocks the push.
								if (playerX == lastPlayerX)
									idleCounter = 0;
								else
									idleCounter++;
								if (idleCounter > 10) {
									if (actorKind != 4)
										setSpriteFrame((byte) 4, (byte) 8,
												(byte) 8);
									if (crouchOffset == 0) {
										if (getTileType(((bonusY[j] + 32) / 16 - 1)
												* mapWidth
												+ (bonusX[j] + 32 + 2) / 16) != 25) {
											bonusX[j] += 2;
										}
									} else if (getTileType(((bonusY[j] + 32) / 16 - 1)
											* mapWidth
											+ (bonusX[j] - 2) / 16) != 25) {
										bonusX[j] -= 2;
									}
								}
								hitCount = 0;
								move = false;
								if (playerX > lastPlayerX)
									playerX = bonusX[j] - 20;
								else if (playerX < lastPlayerX)
									playerX = bonusX[j] + 32 - 5;
								else if (crouchOffset != 0)
									playerX = bonusX[j] - 20;
								else
									playerX = bonusX[j] + 32 - 5;
								break;
							}
						}
						if (move)
							idleCounter = 0;
					}
				}
			} catch (Exception e) {
			}

			int py0 = playerY / 1000 + 25;
			int pyTop;
			// actorKind 3 uses a box only 5 px tall above the feet instead of 25.
			if (actorKind == 3)
				pyTop = py0 - 5;
			else
				pyTop = py0 - 25;
			try {
				// Effects, projectiles and pickups.
				for (int n = entityCount - 1; n >= 0; n--) {
					byte type = effectTypes[n];
					switch (type) {
					case 1:
						if (System.currentTimeMillis() - effectStartTimes[n] > 700) {
							removeEffect(n);
							// The loop runs backwards, so n++ cancels the coming n-- and the same
							// slot is examined again after removeEffect, unless n now equals
							// entityCount. The same pattern follows every removeEffect call in
							// this loop.
							if (n != entityCount)
								n++;
						}
						continue;
					case 2:
					case 3:
					case 4:
						if (System.currentTimeMillis() - effectStartTimes[n] > 8000) {
							removeEffect(n);
							if (n != entityCount)
								n++;
							continue;
						}
					// Cases 2, 3 and 4 fall through to here while younger than 8000 ms, so they
					// drop the same way as type 5.
					case 5:
						// Dropped items fall until they hit the ground.
						if (effectValues[n] != 0) {
							effectValues[n] += 720;
							entityY[n] += effectValues[n] / 1000;
							int ty = (entityY[n] + entityHeights[type]) / 16;
							int tx = (entityX[n] + (entityWidths[type] >> 1)) / 16;
							if (effectValues[n] > 0
									&& getTileType(ty * mapWidth + tx) == 1) {
								effectValues[n] = 0;
								entityY[n] = ty * 16 - entityHeights[type];
							}
						}
						break;
					case 6:
					case 9:
					case 10: {
						// Projectiles.
						int x = entityX[n] += effectValues[n];
						int y = entityY[n];
						byte oldX;
						if (effectValues[n] > 0)
							oldX = entityWidths[type];
						else
							oldX = 0;
						if (x + entityWidths[type] >= 0
								&& x + entityWidths[type] < mapPixelWidth
								&& getTileType((y + entityHeights[type] / 2)
										/ 16 * mapWidth
										+ (x + oldX) / 16) == 1) {
							addEffect((byte) 13, (byte) 0, x + oldX, y
									+ entityHeights[type] / 2, -1);
							// Moving x to -132 puts it outside the 66-pixel window below whenever
							// playerX is at least 0.
							x = -132;
						}
						if (type == 6 && effectKinds[n] == 0) {
							// Player shots look for enemies only within 66 px of the player and
							// are removed beyond that. Other projectiles are removed past 198 px.
							if (x <= playerX + 66 && x >= playerX - 66) {
								for (int j = actorWorldX.length - 1; j >= 0; j--) {
									if (doorFlags[j] > 0) {
										byte type2 = actorTypes[j];
										if (x <= actorWorldX[j] + spriteWidths[type2]
												&& x + playerSpriteWidth >= actorWorldX[j]
												&& y <= actorWorldY[j] + spriteHeights[type2]
												&& y + playerSpriteHeight >= actorWorldY[j]) {
											addEffect((byte) 13, (byte) 0, x
													+ oldX, y
													+ entityHeights[type] / 2,
													-1);
											damageEnemy(j, type2, 2);
											removeEffect(n);
											if (n != entityCount)
												n++;
										}
									}
								}
								break;
							}
							removeEffect(n);
							if (n != entityCount)
								n++;
							continue;
						}
						if (x <= playerX + 198 && x >= playerX - 198)
							break;
						removeEffect(n);
						if (n != entityCount)
							n++;
						continue;
					}
					case 13:
					case 14:
						continue;
					case 16: {
						// On a type 1 tile the object rolls by effectValues, and it is replaced by
						// a type 14 effect when a type 1 tile is ahead. Otherwise it falls 2 *
						// effectValues per frame.
						int ty = (entityY[n] + coinHeight) / 16;
						int tx = (entityX[n] + (coinWidth >> 1)) / 16;
						if (getTileType(ty * mapWidth + tx) == 1) {
							entityX[n] += effectValues[n];
							entityY[n] = ty * 16 - coinHeight;
							int y = entityY[n] + (coinHeight >> 1);
							int oldY = y / 16;
							int x = entityX[n] + coinWidth - 3;
							int oldX = x / 16;
							if (getTileType(oldY * mapWidth + oldX) == 1) {
								removeEffect(n);
								if (n != entityCount)
									n++;
								addEffect((byte) 14, (byte) 0, x, y, -1);
								continue;
							}
							break;
						}
						entityY[n] += effectValues[n] * 2;
						break;
					}
					case 17: {
						int x = entityX[n];
						int y = entityY[n] += effectValues[n] * 2;
						if (entityY[n] > groundY + 176) {
							removeEffect(n);
							if (n != entityCount)
								n++;
							continue;
						}
						for (int j = actorWorldX.length - 1; j >= 0; j--) {
							if (doorFlags[j] > 0) {
								byte type2 = actorTypes[j];
								if (x <= actorWorldX[j] + spriteWidths[type2]
										&& x + coinWidth >= actorWorldX[j]
										&& y <= actorWorldY[j] + spriteHeights[type2]
										&& y + coinHeight >= actorWorldY[j]) {
									damageEnemy(j, type2, 4);
								}
							}
						}
						break;
					}
					case 50:
						// Spawners release a new object every few seconds.
						if (System.currentTimeMillis() - effectStartTimes[n] > 7000) {
							effectStartTimes[n] = System.currentTimeMillis();
							switch (effectKinds[n]) {
							case 0:
								addEffect((byte) 16, (byte) 0, entityX[n],
										entityY[n] - coinHeight, 2);
								break;
							case 1:
								addEffect((byte) 17, (byte) 0, entityX[n],
										entityY[n] - coinHeight, 2);
								break;
							}
						}
						continue;
					default:
						break;
					}
					if (actorKind < 10) {
						// Touching the player.
						int x = entityX[n];
						int y = entityY[n];
						if (x <= playerX + 20 && playerX + 5 <= x + entityWidths[type]
								&& y <= py0 && pyTop <= y + entityHeights[type]) {
							boolean remove = true;
							switch (effectTypes[n]) {
							case 0:
								remove = false;
								// Opening a box by jumping on it.
								if (playerVelY > 0) {
									playerVelY = -8000;
									effectTypes[n] = effectKinds[n];
									effectValues[n] = -7000;
									effectStartTimes[n] = System
											.currentTimeMillis();
									addEffect((byte) 1, (byte) 0, x, y, -1);
									entityX[n] = x + spawnWidth / 2
											- entityWidths[effectTypes[n]] / 2;
								}
								break;
							case 2:
								// Pickups are collected only after they have stopped falling.
								if (effectValues[n] == 0) {
									energy += 20;
									if (energy > 100)
										energy = 100;
									score += 150;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 3:
								if (effectValues[n] == 0) {
									livesLeft++;
									score += 100;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 4:
								if (effectValues[n] == 0) {
									energy2 += 20;
									if (energy2 > 50)
										energy2 = 50;
									score += 150;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 5:
								if (effectValues[n] == 0) {
									bombCount++;
									score += 200;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 6:
								if (effectKinds[n] == 1) {
									takeDamage(10, effectValues[n] / 2);
								} else {
									remove = false;
								}
								break;
							case 8:
								// A type 8 entity takes effect only while the player is not moving
								// vertically. The continue skips removal and leaves it in place.
								if (playerVelY != 0)
									continue;
								startGame((byte) (19 + effectKinds[n]),
										gameState, gameState);
								break;
							case 9:
							case 10:
								takeDamage(10, effectValues[n] / 2);
								break;
							case 15:
							case 16:
							case 17:
								takeDamage(10, 2);
								remove = false;
								break;
							}
							if (remove) {
								removeEffect(n);
								if (n != entityCount)
									n++;
							}
						}
					}
				}
			} catch (Exception e) {
			}

			int py = playerY / 1000;
			int py1 = py + 25;
			int pyc = py + 12;
			int pxc = playerX + 12;
			// Enemies.
			for (int m = actorWorldX.length - 1; m >= 0; m--) {
				// A negative actorTimes holds minus a time, and the enemy is skipped until 400 ms
				// after that time.
				if (actorTimes[m] < 0
						&& System.currentTimeMillis() + actorTimes[m] < 400) {
					continue;
				}
				byte type = actorTypes[m];
				int x = actorWorldX[m];
				int y = actorWorldY[m];
				byte w = spriteWidths[type];
				byte h = spriteHeights[type];
				// An actorStep below -10 marks a removed enemy; -12 is set once its drop ends.
				if (actorStep[m] < -10)
					continue;
				// Dying enemy falls away.
				if (actorStep[m] == dropTypes[type]) {
					if (type != 6 && type != 5)
						actorWorldY[m] += 3;
					if (System.currentTimeMillis() - actorTimes[m] > 500) {
						actorStep[m] = -12;
					}
					continue;
				}
				// Stomped by the player.
				if (playerVelY > 0 && x <= playerX + 20 && playerX + 5 <= x + w
						&& y <= py1 && py1 <= y + h / 2) {
					if (type == 3 && actorStates[m] == 1)
						takeDamage(10, 2);
					else if (type != 9 && type != 2) {
						playerVelY = -8000;
						damageEnemy(m, type, 1);
						continue;
					}
				}
				switch (type) {
				case 0:
				case 1:
				case 4:
				case 5:
				case 6:
				case 8:
					break;
				case 2:
					// Bomb enemy: arms near the player, explodes later.
					if (actorTimes[m] == 0L) {
						moveEnemy(m, type, false);
						// The bomb arms when the centres are within 32 px on both axes. It
						// explodes 2000 ms later, knocking the player away from its side.
						if (Math.abs(y + (spriteHeights[2] >> 1) - pyc) < 32
								&& Math.abs(x + (w >> 1) - pxc) < 32)
							actorTimes[m] = System.currentTimeMillis();
						continue;
					}
					if (System.currentTimeMillis() - actorTimes[m] > 2000) {
						addEffect((byte) 14, (byte) 0, x + 13, y - 13, -1);
						addEffect((byte) 14, (byte) 0, x + 13, y + 13, -1);
						addEffect((byte) 14, (byte) 0, x - 13, y - 13, -1);
						addEffect((byte) 14, (byte) 0, x - 13, y + 13, -1);
						addEffect((byte) 14, (byte) 0, x + 3, y + 3, -1);
						damageEnemy(m, type, 3);
						if (x - 16 <= playerX + 20 && playerX + 5 <= x + w + 16
								&& y - 10 <= pyc && playerY / 1000 <= y + h) {
							if (x + w / 2 > pxc) {
								takeDamage(20, -2);
								continue;
							}
							takeDamage(20, 2);
						}
					}
					continue;
				case 3: {
					int disx = x + w / 2 - pxc;
					if (Math.abs(y + h / 2 - pyc) < 3 * spriteHeights[type]
							&& Math.abs(disx) < 80 && blinkOn
							&& System.currentTimeMillis() - actorTimes[m] > 6000) {
						actorStates[m] = 1;
						actorStep[m] = 3;
						actorTimes[m] = System.currentTimeMillis();
					}
					break;
				}
				case 7: {
					int disx = Math.abs(x + (w >> 1) - pxc);
					if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
							&& disx < 80 && disx > 40
							&& blinkOn && System.currentTimeMillis() - actorTimes[m] > 2000) {
						actorStates[m] = 0;
						if (playerX > x) {
							actorDirections[m] = 1;
						} else
							actorDirections[m] = -1;
						actorStep[m] = 2;
						actorTimes[m] = System.currentTimeMillis();
						continue;
					}
					if (actorStep[m] < 2) {
						moveEnemy(m, type, true);
					}
					continue;
				}
				case 9: {
					// Shooter.
					int disx = Math.abs(x + (w >> 1) - pxc);
					if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
							&& disx < 80 && disx > 40
							&& blinkOn && System.currentTimeMillis() - actorTimes[m] > 2000) {
						actorTimes[m] = System.currentTimeMillis();
						if (actorDirections[m] >= 0) {
							addEffect((byte) 9, (byte) 1, x + 16, y + 9
									- playerSpriteHeight / 2, 6);
							continue;
						}
						addEffect((byte) 9, (byte) 1, x + 9 - playerSpriteWidth,
								y + 9 - playerSpriteHeight / 2, -6);
					}
					continue;
				}
				case 10: {
					// Charging enemy.
					switch (actorStates[m]) {
					case 1:
						if (pxc < x)
							actorDirections[m] = -7;
						else
							actorDirections[m] = 7;
						if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
								&& Math.abs(x + (w >> 1) - pxc) < 160
								&& blinkOn
								&& System.currentTimeMillis() - actorTimes[m] > 4000) {
							actorHoldTimer[m] = 0;
							actorStates[m] = 2;
							actorStep[m] = 6;
							actorTimes[m] = System.currentTimeMillis();
							int tmpCollisionIndex = (y + h) / 16
									* mapWidth + (x + w / 2) / 16;
							if (getTileType(tmpCollisionIndex - mapWidth) == 42) {
								actorDirections[m] = 7;
								break;
							}
							if (getTileType(tmpCollisionIndex - mapWidth) == 43) {
								actorDirections[m] = -7;
							}
						}
						break;
					case 3: {
						int ppy = playerY / 1000;
						int pw;
						if (actorKind == 3) {
							pw = 12;
							ppy += pw;
						} else
							pw = 25;
						int hx = x;
						int ph = h;
						if (actorDirections[m] < 0) {
							hx += 10;
							ph -= 10;
						}
						if (hx <= playerX + 20 && playerX + 5 <= hx + ph
								&& y <= ppy + pw && ppy <= y + h) {
							takeDamage(10, 0);
							actorStates[m] = 4;
							actorStep[m] = 2;
							continue;
						}
						actorWorldX[m] += actorDirections[m];
						// A charge moves 7 px per frame and ends once the counter passes 120,
						// which takes 18 frames (126). Tiles 42 and 43 end a charge heading left
						// or right and undo its last step.
						actorHoldTimer[m] += 7;
						if (actorHoldTimer[m] > 120) {
							actorStates[m] = 4;
							actorStep[m] = 2;
							continue;
						}
						int tmpCollisionIndex = (y + h) / 16
								* mapWidth + (x + w / 2) / 16;
						if (getTileType(tmpCollisionIndex - mapWidth) == 42
								&& actorDirections[m] < 0) {
							actorWorldX[m] -= actorDirections[m];
							actorStates[m] = 4;
							actorStep[m] = 2;
							continue;
						}
						if (getTileType(tmpCollisionIndex - mapWidth) == 43
								&& actorDirections[m] > 0) {
							actorWorldX[m] -= actorDirections[m];
							actorStates[m] = 4;
							actorStep[m] = 2;
						}
						continue;
					}
					default:
						break;
					}
					int ppy = playerY / 1000;
					int pw;
					if (actorKind == 3) {
						pw = 12;
						ppy += pw;
					} else
						pw = 25;
					if (x <= playerX + 20 && playerX + 5 <= x + w
							&& y <= ppy + pw && ppy <= y + h) {
						takeDamage(20, actorDirections[m] / Math.abs(actorDirections[m]) * 2);
					}
					continue;
				}
				default:
					continue;
				}
				moveEnemy(m, type, true);
			}
			if (gameState != 13 && gameState != 14) {
				// playerY is restored after scrollView, so whatever that call leaves in it is
				// discarded. dy is this frame's vertical change in pixels.
				int savedY = playerY;
				int dy = playerY / 1000 - groundY;
				scrollView(playerX - lastPlayerX, dy);
				playerY = savedY;
			}
			return;
		}
		
	}
	
}
