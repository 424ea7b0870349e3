package game.screens;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Main game canvas: holds the screen state and paints the HUD, the scrolling level, the actors,
// the effects and the screen transitions.
public class GameScreen extends Canvas implements Runnable {
    private int[] ropeX;
    private int[] ropeY;
    private int[] ropeSwing;
    private byte grabIndex;
    private Image ropeTopImage;
    private Image ropeImage;
    private int mapWidth;
    private int worldWidth;
    private int worldHeight;
    private byte[] tileMap;
    private byte levelIndex;
    private byte themeIndex;
    private byte doorType;
    private int savedX;
    private int savedY;
    private int tileCount;
    private Image[] tileImages;
    private Image backgroundImage;
    private Image blockImage;
    private boolean blinkOn;
    private boolean blinkPending;
    private boolean box;
    private boolean onFloatingBlock;
    private int playerX;
    private int playerY;
    private int climbIndex;
    private int viewTileX;
    private int viewTileY;
    private byte scrollX;
    private byte scrollY;
    private byte livesLeft;
    private byte health;
    private byte energy;
    private byte energyLoss;
    private long energyLossTime;
    private byte selectedWeapon;
    private byte bombCount;
    private int keyState;
    private int facing;
    private byte animFrame;
    private byte animSet;
    private byte animStep;
    private byte idleAnim;
    private byte playerAction;
    private byte healthLoss;
    private long healthLossTime;
    private long blinkTimeMillis;
    private int lastPlayerX;
    private int lastPlayerY;
    private Sprite playerSprite;
    private Sprite attackSprite;
    private int[] blockX;
    private int[] blockY;
    private int[] fallingBlockX;
    private int[] fallingBlockY;
    private int[] fallingBlockShake;
    private long[] fallingBlockTime;
    private int[] decorX;
    private int[] decorY;
    private Image decorImage;
    private Image riseImage;
    private int doorTile;
    private int targetDoorTile;
    private int itemCount;
    private byte[] itemTypes;
    private byte[] itemFrames;
    private int[] itemX;
    private int[] itemY;
    private int[] itemData;
    private long[] itemTimes;
    private int[] laserX;
    private int[] laserY;
    private byte[] laserAngles;
    private byte[] laserTypes;
    private Image laserImage;
    private byte[] enemyKinds;
    private byte[] enemySpriteIndex;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyDirections;
    private int[] enemyFlags;
    private int[] enemyStates;
    private long[] enemyTimers;
    private byte[] enemyFrames;
    private Sprite[] enemySprites;
    private Image[] itemImages;
    private Image arrowImage;
    private Sprite sparkSprite;
    private Sprite burstSprite;
    private boolean raining;
    private int[] rainX;
    private int[] rainY;
    private byte[] rainSpeed;
    private byte[] rainLength;
    private byte[] rainSlant;
    private int[] lampX;
    private int[] lampY;
    private int lampFrame;
    private byte[] lampTypes;
    private boolean shaking;
    private int shakeX;
    private int shakeY;
    private int shakeFrame;
    private int shakeDuration;
    private long shakeStart;
    private Image hudImage;
    private Image bannerImage;
    private Image iconImage;
    private boolean needsRedraw;
    public byte fontHei;
    private int counter;
    private int frameCount;
    private long actionEndTime;
    private boolean stateFlag;
    private byte gameState;
    private byte nextState;
    private Random random;
    private byte animTick;
    private byte actionCounter;
    private byte actionTick;
    private byte menuSelection;
    private byte messageIndex;
    private boolean dirty;
    private boolean inGame;
    private String[] strings;
    private int scrollTick;
    private int loadProgress;
    private static final byte[][] spriteSets = {{0, 1, 2, 3}, {8, 7, 6}, {0, 5, 4, 9}, {10, 11}};
    private static final byte[] enemyWidths = {16, 16, 16, 16, 25, 25, 25, 25, 16, 25, 25, 47};
    private static final byte[] enemyHeights = {17, 13, 16, 16, 25, 25, 25, 25, 16, 25, 25, 25};
    private static final byte[] enemyLastFrames = {2, 2, 1, 2, 2, 2, 2, 1, 2, 0, 10, 0};
    private static final byte[] enemyFinalFrames = {3, -1, -1, -1, -1, 3, 3, 5, 3, -1, -1, -1};
    byte[] enemyFrameCounts = {4, 3, 3, 6, 3, 4, 4, 6, 4, 1, 11, 4};
    private static final byte[] itemWidths = {22, 22, 16, 16, 16, 16, 14, 6, 16, 22, 16, 16, 16, 16, 32, 25, 32, 32};
    private static final byte[] itemHeights = {16, 16, 16, 15, 16, 12, 8, 6, 16, 10, 16, 16, 16, 17, 32, 25, 33, 33};
    private static final byte item6Width = itemWidths[6];
    private static final byte item6Height = itemHeights[6];
    private static final byte item9Width = itemWidths[9];
    private static final byte item9Height = itemHeights[9];
    private static final byte item7Width = itemWidths[7];
    private static final byte item7Height = itemHeights[7];
    private static final byte item15Width = itemWidths[15];
    private static final byte item15Height = itemHeights[15];
    private static final byte item17Width = itemWidths[17];
    private static final byte item17Height = itemHeights[17];
    private static final byte item10Width = itemWidths[10];
    private static final byte item10Height = itemHeights[10];
    private static final byte item14Width = itemWidths[14];
    private static final byte item14Height = itemHeights[14];
    private static final byte item13Width = itemWidths[13];
    private static final byte item13Height = itemHeights[13];
    private static final byte[] doorTiles = {69, 71, 36};
    private static final byte[] wideDoorTiles = {66, 66, 32};
    private static final byte[] lampTiles = {24, 59, 63, 28, 67, 71};

    public void paint(Graphics graphics) {
        // Later layers narrow the clip, so each frame starts from the full 132 × 176 screen.
        graphics.setClip(0, 0, 132, 176);
        try {
            // States 101 and up are menus. 108 paints nothing at all. The others poll keys here,
            // and reset animTick and actionTick so game animation does not advance behind the
            // menu. Outside a game only the menu is drawn, except in 107, which goes on into the
            // closing-squares transition.
            if (gameState >= 101) {
                if (gameState == 108) {
                    return;
                }
                processKey();
                animTick = 0;
                actionTick = 0;
                if (!dirty) {
                    return;
                }
                if (!inGame) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    drawMenu(graphics);
                    if (gameState != 107) {
                        return;
                    }
                }
                // The HUD strip below y 160 is only repainted when needsRedraw is set, so a menu
                // frame forces it.
                needsRedraw = true;
            }
        } catch (Exception e) {}
        Font font = Font.getFont(0, 1, 8);
        try {
            switch (gameState) {
                case 11:
                    graphics.setColor(16777215);
                    graphics.setFont(Font.getFont(0, 1, 8));
                    drawCenteredText(graphics, font, strings[7], 66, 88, 33);
                    drawArrow(graphics, 62, 167, true);
                    // Game over clears keyState after drawing.
                    keyState = 0;
                    return;
                case 22:
                case 27:
                case 107:
                    // Closing squares transition
                    graphics.setColor(0);
                    // The grid of 20 px cells (7 × 20 = 140 ≥ 132, 9 × 20 = 180 ≥ 176) covers the
                    // screen. Each square is centred on its cell and is 2 × counter wide. At
                    // counter 10 a square fills its cell from 0 to 20, so the screen is fully
                    // black once counter passes 10.
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 7; col++) {
                            graphics.fillRect(col * 20 + 10 - counter, row * 20 + 10 - counter, counter * 2, counter * 2);
                        }
                    }
                    counter++;
                    if (counter > 10) {
                        // Only nextState 23 or 24 (level loading) goes straight on. Every other
                        // target first runs the opening-squares transition (state 21), or game
                        // over (state 11) when no lives are left.
                        if (nextState != 24 && nextState != 23) {
                            if (livesLeft == 0) {
                                gameState = 11;
                                return;
                            }
                            gameState = 21;
                            return;
                        }
                        if (nextState == 24) {
                            levelIndex++;
                            // levelIndex runs 0..12. Advancing past the last level ends the game,
                            // saves the record and returns to the menu instead of loading.
                            if (levelIndex == 13) {
                                releaseLevelData();
                                nextState = 105;
                                prepareLevel();
                                writeValue((byte) 1, (byte) 0);
                                saveRecords();
                                inGame = false;
                                messageIndex = 8;
                                setState((byte) 117);
                                menuSelection = 0;
                                counter = 0;
                                return;
                            }
                        }
                        graphics.setColor(0);
                        graphics.fillRect(118, 167, 20, 20);
                        graphics.setFont(Font.getFont(0, 1, 8));
                        graphics.setColor(16777215);
                        // levelIndex is 0-based, so the caption shows levelIndex + 1.
                        drawCenteredText(graphics, font,
                                new StringBuffer().append(strings[17]).append(levelIndex + 1).append(strings[18]).toString(),
                                66, 88, 33);
                        gameState = nextState;
                    }
                    return;
                case 24:
                    // Loading starts by freeing the old level and then draws the bar in the same
                    // frame.
                    releaseLevelData();
                    loadProgress = 0;
                    gameState = 23;
                    // fall through to the loading bar
                case 23:
                    advanceLoad();
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(4, 88 + fontHei + 2, 123, 5);
                    graphics.setColor(115, 0, 0);
                    graphics.fillRect(5, 88 + fontHei + 3, 122, 4);
                    graphics.setColor(255, 0, 99);
                    // The inner bar is 122 px and each load step adds 12 px, so step 5 fills 60 px
                    // and the bar is full after 10 steps.
                    graphics.fillRect(5, 88 + fontHei + 3, 12 * loadProgress, 4);
                    return;
                case 28:
                    {
                        // Message box framed with banner tiles
                        if (!dirty) {
                            return;
                        }
                        // The message box is drawn only when dirty and clears dirty afterwards, so
                        // it is not repainted each frame.
                        if (messageIndex >= 25) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 132, 176);
                        }
                        int boxY;
                        int boxHeight;
                        // Messages 15 and 16 get a short box centred on y 88. With fontHei 12 it
                        // spans y 54..122. All others use y 5..171.
                        if (messageIndex != 16 && messageIndex != 15) {
                            boxY = 5;
                            boxHeight = 166;
                        } else {
                            boxY = 78 - 2 * fontHei;
                            boxHeight = 20 + 4 * fontHei;
                        }
                        int left = 5;
                        int width = 122;
                        // 122 % 16 = 10, so boxWidth = 128 and boxX = 2. That gives 4 middle tiles
                        // between two 32 px corners.
                        int widthRemainder = width % 16;
                        int boxWidth;
                        int boxX;
                        int middleTiles;
                        if (widthRemainder >= 0) {
                            boxWidth = width + (16 - widthRemainder);
                            boxX = left - (16 - widthRemainder) / 2;
                            middleTiles = boxWidth / 16 - 4;
                        } else {
                            boxX = left - widthRemainder / 2;
                            boxWidth = width - widthRemainder / 2;
                            middleTiles = boxWidth / 16 - 4;
                        }
                        // For the tall box, 166 % 16 = 6, so top = 8, height = 163 and middleRows
                        // = 7.
                        int heightRemainder = boxHeight % 16;
                        int top = boxY + heightRemainder / 2;
                        int height = boxHeight - heightRemainder / 2;
                        int middleRows = height / 16 - 3;
                        // bannerImage layout as read by the code: y 0 holds the top edge, y 16 the
                        // sides and y 32 the bottom. Within each band, x 0–31 is the left piece, x
                        // 16–31 the repeated middle tile and x 32–63 the right piece.
                        graphics.setClip(boxX, top, 32, 16);
                        graphics.drawImage(bannerImage, boxX, top, 0);
                        int col;
                        for (col = 0; col < middleTiles; col++) {
                            graphics.setClip(boxX + 32 + col * 16, top, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 - 16 + col * 16, top, 0);
                        }
                        graphics.setClip(boxX + 32 + middleTiles * 16, top, 32, 16);
                        // The right corner uses col after the loop, which equals middleTiles.
                        graphics.drawImage(bannerImage, boxX + 32 - 32 + col * 16, top, 0);
                        int bodyTop = top + 16;
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(214, 211, 90);
                        graphics.fillRect(boxX + 16, bodyTop, boxWidth - 32, height - 32);
                        graphics.setClip(boxX, bodyTop, 16, 16);
                        graphics.drawImage(bannerImage, boxX, bodyTop - 16, 0);
                        graphics.setClip(boxX + 32 + middleTiles * 16 + 16, bodyTop, 16, 16);
                        graphics.drawImage(bannerImage, boxX + 32 + middleTiles * 16 + 16 - 32, bodyTop - 16, 0);
                        for (int row = 1; row <= middleRows; row++) {
                            int rowY = top + 16 + row * 16;
                            graphics.setClip(boxX, rowY, 16, 16);
                            graphics.drawImage(bannerImage, boxX - 16, rowY - 16, 0);
                            graphics.setClip(boxX + 32 + middleTiles * 16 + 16, rowY, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 + middleTiles * 16 + 16 - 48, rowY - 16, 0);
                        }
                        int bottom = top + 32 + middleRows * 16;
                        graphics.setClip(boxX, bottom, 32, 16);
                        graphics.drawImage(bannerImage, boxX, bottom - 32, 0);
                        int bottomCol;
                        for (bottomCol = 0; bottomCol < middleTiles; bottomCol++) {
                            graphics.setClip(boxX + 32 + bottomCol * 16, bottom, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 - 16 + bottomCol * 16, bottom - 32, 0);
                        }
                        graphics.setClip(boxX + 32 + middleTiles * 16, bottom, 32, 16);
                        graphics.drawImage(bannerImage, boxX + 32 - 32 + bottomCol * 16, bottom - 32, 0);
                        graphics.setClip(0, 0, 132, 176);
                        // savedX is reused here for the drawText result, which the arrows compare
                        // with counter. The same field is read as a player x in state 10.
                        savedX = drawText(graphics, strings[messageIndex], boxX + 16, top + 16, boxWidth - 32, height - 38,
                                counter, 17);
                        dirty = false;
                        // An up arrow is shown once scrolled past the start and a down arrow while
                        // more text follows. On the last page a close box is drawn instead.
                        if (counter != 0) {
                            drawArrow(graphics, 62, top + 12, false);
                        }
                        if (counter < savedX) {
                            drawArrow(graphics, 62, top + height - 14 - 5, true);
                            return;
                        }
                        graphics.setColor(255, 255, 255);
                        int closeX = 60;
                        int closeY = top + height - 14 - 9;
                        graphics.drawRect(closeX, closeY, 10, 8);
                        graphics.drawLine(closeX + 3, closeY + 2, closeX + 7, closeY + 6);
                        graphics.drawLine(closeX + 3, closeY + 6, closeX + 7, closeY + 2);
                        return;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        // Nothing below this point is drawn until a level is loaded.
        if (this.tileMap == null) {
            return;
        }
        try {
            if (this.needsRedraw) {
                this.needsRedraw = false;
                graphics.drawImage(hudImage, 0, 160, 0);
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(115, 0, 0);
                graphics.fillRect(42, 163, 58, 3);
                graphics.setColor(255, 0, 99);
                // Bars are 58 px wide. Health is scaled against 50 and energy against 100, so a
                // health of 25 gives 58 × 25 / 50 = 29 px.
                graphics.fillRect(42, 163, 58 * health / 50, 3);
                graphics.setColor(170, 18, 52);
                // The darker segment after the current value shows the amount just lost and is
                // cleared 250 ms later. A healthLoss of −1 (set by effects 13 and 14) gives a
                // width of −1, so nothing visible is drawn, but the timed redraw still fires.
                graphics.fillRect(42 + 58 * health / 50, 163, 58 * healthLoss / 50, 3);
                graphics.setColor(90, 85, 0);
                graphics.fillRect(42, 170, 58, 3);
                graphics.setColor(255, 255, 0);
                graphics.fillRect(42, 170, 58 * energy / 100, 3);
                graphics.setColor(200, 0, 0);
                graphics.fillRect(42 + 58 * energy / 100, 170, 58 * energyLoss / 100, 3);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(30, 172, 32, 174);
                graphics.drawLine(30, 174, 32, 172);
                drawNumber(graphics, 38, 170, livesLeft, 8);
                graphics.drawLine(113, 171, 115, 173);
                graphics.drawLine(113, 173, 115, 171);
                drawNumber(graphics, 116, 169, bombCount, 0);
                graphics.setClip(2, 161, 14, 14);
                if (selectedWeapon == 0) {
                    selectedWeapon = 1;
                }
                // The icon strip holds 14 px per weapon. Weapon 2 draws the strip at x −12 so its
                // second icon lands in the 14 × 14 clip. Weapon 0 is shown as weapon 1.
                graphics.drawImage(iconImage, 2 - (selectedWeapon - 1) * 14, 161, 0);
            }
            if (healthLoss > 0 && System.currentTimeMillis() - healthLossTime > 250L) {
                healthLoss = 0;
                this.needsRedraw = true;
            }
            if (energyLoss > 0 && System.currentTimeMillis() - energyLossTime > 250L) {
                energyLoss = 0;
                this.needsRedraw = true;
            }
        } catch (Exception e) {}
        // The shake offset is redrawn every second frame in −2..2, because nextInt() % 3 can be
        // negative. Only the background layer uses it.
        if (shaking) {
            if (shakeFrame == 0) {
                shakeX = random.nextInt() % 3;
                shakeY = random.nextInt() % 3;
            }
            shakeFrame++;
            if (shakeFrame == 2) {
                shakeFrame = 0;
            }
        }
        try {
            graphics.setClip(2, 0, 128, 160);
            graphics.drawImage(backgroundImage, -scrollX + shakeX, 0 - scrollY + shakeY, 0);
        } catch (Exception e) {}
        // The world is shown at screen x 2..130 and y 0..160, hence the −2. Positions from playerY
        // are in thousandths of a pixel.
        int viewX = viewTileX * 16 + scrollX - 2;
        int viewY = viewTileY * 16 + scrollY - 0;
        int effectViewY = viewY;
        int playerScreenX = playerX - viewX;
        // The player's draw height depends on pose: 8 px up on a rope, 1 down in a box, otherwise
        // 3 up. Climbing or riding a floating block draws it 5 down.
        int playerScreenY = playerY / 1000 - effectViewY;
        if (climbIndex == -1 && !onFloatingBlock) {
            if (grabIndex != -1) {
                playerScreenY -= 8;
            } else if (box) {
                playerScreenY++;
            } else {
                playerScreenY -= 3;
            }
        } else {
            playerScreenY += 5;
        }
        // Lasers, decor, items and enemies are drawn 3 px higher than tiles. The player's screen y
        // is taken before this shift.
        effectViewY += 3;
        // animTick and actionTick count paints. Animations step when they reach 4, so once every
        // four frames.
        animTick++;
        actionTick++;
        if (lampX != null) {
            for (int n = lampX.length - 1; n >= 0; n--) {
                int drawX = lampX[n] - viewX - 2;
                int drawY = lampY[n] - viewY;
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    try {
                        // A lamp is 32 × 32 px made of four consecutive tile images starting at
                        // lampTiles[type + frame]. With lampFrame 0..2, lampTypes[n] + 2 must stay
                        // below 6.
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame]], drawX, drawY, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 1], drawX + 16, drawY, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 2], drawX, drawY + 16, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 3], drawX + 16, drawY + 16, 0);
                    } catch (Exception e) {}
                }
            }
            // The lamp frame advances every third paint.
            if (frameCount % 3 == 0) {
                lampFrame = (lampFrame + 1) % 3;
            }
        }
        try {
            if (laserTypes != null) {
                for (int n = 0; n < laserTypes.length; n++) {
                    byte angle = laserAngles[n];
                    int stepX = directionX(angle);
                    int stepY = directionY((int) angle);
                    int drawX = laserX[n] - viewX;
                    int drawY = laserY[n] - effectViewY;
                    byte type = laserTypes[n];
                    int segments;
                    // Angles wrap at 128. Each segment advances by step × 8 / 1000 px. Type 1 adds
                    // a beam 64 steps round (half the range). Type 2 adds two beams 42 and 84
                    // steps round.
                    if (type >= 11) {
                        segments = 6;
                    } else {
                        segments = 4;
                    }
                    for (int s = 0; s < segments; s++) {
                        graphics.drawImage(laserImage, drawX, drawY, 0);
                        drawX += 8000 * stepX / 1000000;
                        drawY += 8000 * stepY / 1000000;
                    }
                    switch (type) {
                        case 1:
                            {
                                int beamAngle = (angle + 64) % 128;
                                int beamStepX = directionX(beamAngle);
                                int beamStepY = directionY(beamAngle);
                                int beamX = laserX[n] - viewX;
                                int beamY = laserY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(laserImage, beamX, beamY, 0);
                                    beamX += 8000 * beamStepX / 1000000;
                                    beamY += 8000 * beamStepY / 1000000;
                                }
                                break;
                            }
                        case 2:
                            {
                                int beamAngle = (angle + 42) % 128;
                                int beamStepX = directionX(beamAngle);
                                int beamStepY = directionY(beamAngle);
                                int beamX = laserX[n] - viewX;
                                int beamY = laserY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(laserImage, beamX, beamY, 0);
                                    beamX += 8000 * beamStepX / 1000000;
                                    beamY += 8000 * beamStepY / 1000000;
                                }
                                int secondAngle = (beamAngle + 42) % 128;
                                int secondStepX = directionX(secondAngle);
                                int secondStepY = directionY(secondAngle);
                                int secondX = laserX[n] - viewX;
                                int secondY = laserY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(laserImage, secondX, secondY, 0);
                                    secondX += 8000 * secondStepX / 1000000;
                                    secondY += 8000 * secondStepY / 1000000;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            int length = blockX.length;
            for (int n = 0; n < length; n++) {
                int drawX = blockX[n] - viewX;
                int drawY = blockY[n] - viewY;
                // All world layers are culled against the visible area x 2..130, y 0..160. Blocks
                // are 32 × 16 px.
                if (drawX + 32 > 2 && drawX < 130 && drawY + 16 > 0 && drawY < 160) {
                    graphics.drawImage(blockImage, drawX, drawY, 0);
                }
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            int length = ropeX.length;
            for (int n = 0; n < length; n++) {
                int drawX = ropeX[n] - viewX;
                int drawY = ropeY[n] - viewY;
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    graphics.drawImage(ropeTopImage, drawX, drawY - 3, 0);
                    // The rope body is an 11 px column, starting 10 px in and 21 px below the
                    // rope's top, clipped to the bottom of the view.
                    graphics.setClip(drawX + 10, drawY + 24 - 3, 11, 160 - (drawY + 24 - 3));
                    // A grabbed rope that is swinging shows the second 11 px frame on frames 3–5
                    // of every 6.
                    if (grabIndex == n && frameCount % 6 > 2 && ropeSwing[n] != 0) {
                        graphics.drawImage(ropeImage, drawX + 10 - 11, drawY + 24 - 3, 0);
                    } else {
                        graphics.drawImage(ropeImage, drawX + 10, drawY + 24 - 3, 0);
                    }
                    graphics.setClip(2, 0, 128, 160);
                }
            }
        } catch (Exception e) {}
        try {
            for (int n = this.fallingBlockX.length - 1; n >= 0; n--) {
                // A negative fallingBlockTime hides the block. A positive one shakes it by
                // flipping its offset every third frame.
                if (fallingBlockTime[n] >= 0L) {
                    int drawX = this.fallingBlockX[n] - viewX;
                    int drawY = fallingBlockY[n] - viewY;
                    if (drawX + 32 > 2 && drawX < 130 && drawY + 16 > 0 && drawY < 160) {
                        if (fallingBlockTime[n] > 0L && frameCount % 3 == 0) {
                            fallingBlockShake[n] = -fallingBlockShake[n];
                        }
                        graphics.drawImage(blockImage, drawX, drawY + fallingBlockShake[n], 0);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            int length = decorX.length;
            for (int n = 0; n < length; n++) {
                int drawX = decorX[n] - viewX;
                int drawY = decorY[n] - effectViewY;
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    graphics.drawImage(decorImage, drawX, drawY, 0);
                }
            }
        } catch (Exception e) {}
        try {
            // Item types 0 and 1 are drawn here, before the player and enemies, so they sit behind
            // them. All other types are drawn after.
            for (int n = 0; n < itemCount; n++) {
                byte type = itemTypes[n];
                if (type <= 1) {
                    int drawX = itemX[n] - viewX;
                    int drawY = itemY[n] - effectViewY;
                    if (drawX + itemWidths[type] > 2 && drawX < 130 && drawY + itemHeights[type] > 0 && drawY < 160) {
                        graphics.drawImage(itemImages[type], drawX, drawY, 0);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            // Action 11 never draws the player.
            if ((blinkOn || blinkPending && frameCount % 6 < 3) && playerAction != 11) {
                // Flicker shows the player on frames 0–2 of every 6. It ends once now is more than
                // 2000 ms past blinkTimeMillis.
                if (blinkPending && System.currentTimeMillis() - blinkTimeMillis > 2000L) {
                    blinkOn = true;
                    blinkPending = false;
                }
                // In state 10 the player is drawn at savedX/savedY (savedY in thousandths).
                // effectViewY already carries its +3 at this point.
                if (gameState == 10) {
                    playerScreenX = savedX - viewX;
                    playerScreenY = savedY / 1000 - effectViewY;
                }
                // Transform 2 mirrors the sprite. Facing 0 draws it unmirrored and any other value
                // mirrors it. The attack sprite sits 6 px left when unmirrored and 3 px right when
                // mirrored.
                if (playerAction == 4) {
                    if (facing == 0) {
                        attackSprite.setPosition(playerScreenX - 6, playerScreenY);
                        attackSprite.setTransform(0);
                        attackSprite.setFrame(animFrame);
                        attackSprite.paint(graphics);
                    } else {
                        attackSprite.setPosition(playerScreenX + 3, playerScreenY);
                        attackSprite.setTransform(2);
                        attackSprite.setFrame(animFrame);
                        attackSprite.paint(graphics);
                    }
                } else if (facing == 0) {
                    playerSprite.setPosition(playerScreenX, playerScreenY);
                    playerSprite.setTransform(0);
                    playerSprite.paint(graphics);
                } else {
                    playerSprite.setPosition(playerScreenX, playerScreenY);
                    playerSprite.setTransform(2);
                    playerSprite.paint(graphics);
                }
            }
        } catch (Exception e) {}
        int enemyCount = enemyX.length;
        try {
            graphics.setClip(2, 0, 128, 160);
            for (int n = 0; n < enemyCount; n++) {
                byte frame = enemyFrames[n];
                // A negative frame means the enemy is not drawn or animated.
                if (frame >= 0) {
                    byte kind = enemyKinds[n];
                    int drawY = enemyY[n] - effectViewY;
                    int spriteIndex = enemySpriteIndex[n];
                    byte width = enemyWidths[kind];
                    byte height = enemyHeights[kind];
                    int drawX;
                    if (kind >= 10) {
                        // Kinds 10 and up are hidden on frames 4–5 of every 6 during states 10–13.
                        // In states 3 and 4 they use kind 11's size and the last sprite of the
                        // theme's set.
                        if ((this.enemyStates[n] == 10 || this.enemyStates[n] == 11 || this.enemyStates[n] == 12
                                || this.enemyStates[n] == 13) && frameCount % 6 > 3) {
                            continue;
                        }
                        if (this.enemyStates[n] == 3 || this.enemyStates[n] == 4) {
                            spriteIndex = spriteSets[themeIndex].length - 1;
                            kind = 11;
                            width = enemyWidths[11];
                            height = enemyHeights[11];
                        }
                        if (kind == 10) {
                            switch (frame) {
                                case 7:
                                    drawY--;
                                    break;
                                case 8:
                                    drawY--;
                                    break;
                                case 9:
                                    drawY -= 2;
                                    break;
                                case 10:
                                    drawY -= 3;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (frame) {
                                case 0:
                                    drawY--;
                                    break;
                                case 1:
                                    drawY -= 2;
                                    break;
                                case 2:
                                    drawY -= 5;
                                    break;
                                case 3:
                                    drawY -= 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Facing right adds the per-frame x offset and facing left subtracts it.
                        // Kind 11 facing left also needs the inline correction, which covers
                        // frames 0–3 only.
                        if (enemyDirections[n] >= 0) {
                            drawX = enemyX[n] - viewX + spriteOffsets[kind][frame];
                        } else {
                            drawX = enemyX[n] - viewX - spriteOffsets[kind][frame];
                            if (kind == 11) {
                                drawX += (new int[]{-14, 0, -8, -19})[frame];
                            }
                        }
                    } else if (enemyDirections[n] >= 0) {
                        drawX = enemyX[n] - viewX + spriteOffsets[kind][frame];
                    } else {
                        drawX = enemyX[n] - viewX - spriteOffsets[kind][frame];
                    }
                    if (drawX + width > 2 && drawX < 130 && drawY + height > 0 && drawY < 160) {
                        enemySprites[spriteIndex].setPosition(drawX, drawY);
                        enemySprites[spriteIndex].setFrame(frame);
                        if (enemyDirections[n] >= 0) {
                            enemySprites[spriteIndex].setTransform(0);
                            enemySprites[spriteIndex].paint(graphics);
                        } else {
                            enemySprites[spriteIndex].setTransform(2);
                            enemySprites[spriteIndex].paint(graphics);
                        }
                    }
                    // For kind 1 with a flag set, enemyStates holds a y position. A line is drawn
                    // from 21 px above it down to the sprite.
                    if (kind == 1 && this.enemyFlags[n] != 0) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(enemyX[n] - viewX + width / 2, this.enemyStates[n] - effectViewY - 5 - 16,
                                enemyX[n] - viewX + width / 2, drawY + 3);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            if (animTick >= 4 && playerAction != 10) {
                for (int n = 0; n < enemyCount; n++) {
                    // Enemy frames advance every fourth paint and freeze while playerAction is 10.
                    // An enemy stops at enemyFinalFrames for its kind, and −1 never matches, so
                    // those kinds keep cycling.
                    if (enemyFrames[n] >= 0 && enemyFrames[n] != enemyFinalFrames[enemyKinds[n]]) {
                        byte kind = enemyKinds[n];
                        // Kind 10 runs its own state machine. State 0 plays up to frame 3 and then
                        // loops 4–5 as state 1. State 2 plays to 10 and holds frame 1 as state 3.
                        // State 4 returns to state 0 at frame 2. State 9 plays backward to 0.
                        // States 10–13 step one per tick and then resume at frame 4.
                        if (kind == 10) {
                            switch (this.enemyStates[n]) {
                                case 0:
                                    if (enemyFrames[n] == 3) {
                                        this.enemyStates[n] = 1;
                                    }
                                    enemyFrames[n]++;
                                    break;
                                case 1:
                                    if (enemyFrames[n] == 5) {
                                        enemyFrames[n] = 4;
                                        break;
                                    }
                                    enemyFrames[n]++;
                                    break;
                                case 2:
                                    if (enemyFrames[n] == 10) {
                                        this.enemyStates[n] = 3;
                                        enemyFrames[n] = 0;
                                        break;
                                    }
                                    enemyFrames[n]++;
                                    break;
                                case 3:
                                    if (enemyFrames[n] < 1) {
                                        enemyFrames[n]++;
                                    }
                                    break;
                                case 4:
                                    if (enemyFrames[n] == 3) {
                                        this.enemyStates[n] = 0;
                                        enemyFrames[n] = 2;
                                        break;
                                    }
                                    enemyFrames[n]++;
                                    break;
                                case 9:
                                    if (enemyFrames[n] == 0) {
                                        this.enemyStates[n] = 0;
                                        break;
                                    }
                                    enemyFrames[n]--;
                                    break;
                                case 10:
                                    this.enemyStates[n] = 11;
                                    break;
                                case 11:
                                    this.enemyStates[n] = 12;
                                    break;
                                case 12:
                                    this.enemyStates[n] = 13;
                                    break;
                                case 13:
                                    this.enemyStates[n] = 1;
                                    enemyFrames[n] = 4;
                                    break;
                                default:
                                    break;
                            }
                        } else if (enemyFrames[n] == enemyLastFrames[kind]) {
                            enemyFrames[n] = 0;
                        } else {
                            enemyFrames[n]++;
                            // Kind 7 fires its effect 10 on reaching frame 4, and only while
                            // enemyStates is 0. Setting the state to 1 stops it firing again on
                            // the next pass.
                            if (kind == 7) {
                                if (enemyFrames[n] == 4) {
                                    if (this.enemyStates[n] == 0) {
                                        this.enemyStates[n] = 1;
                                        if (enemyDirections[n] < 0) {
                                            addEffect((byte) 10, (byte) 0, enemyX[n], enemyY[n] + 2, -4);
                                        } else {
                                            addEffect((byte) 10, (byte) 0, enemyX[n] + 25, enemyY[n] + 2, 4);
                                        }
                                    }
                                } else if (enemyFrames[n] == 5) {
                                    enemyFrames[n] = 0;
                                }
                            }
                            if (enemyFrames[n] >= enemyFrameCounts[kind]) {
                                enemyFrames[n] = 0;
                                // Kind 3 holds frame 3 until 2000 ms after enemyTimers and only
                                // then returns to state 0.
                                if (enemyKinds[n] == 3) {
                                    if (System.currentTimeMillis() - enemyTimers[n] < 2000L) {
                                        enemyFrames[n] = 3;
                                    } else {
                                        this.enemyStates[n] = 0;
                                    }
                                }
                            }
                            // Kind 2 skips frame 1 while its timer is set.
                            if (kind == 2 && enemyFrames[n] == 1 && enemyTimers[n] != 0L) {
                                enemyFrames[n] = 2;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        try {
            for (int n = 0; n < itemCount; n++) {
                byte type = itemTypes[n];
                // Items 2 to 4 blink once they are older than five seconds
                if (type > 1 && (type < 2 || type > 4 || System.currentTimeMillis() - itemTimes[n] <= 5000L
                        || frameCount % 6 >= 3)) {
                    int drawX = itemX[n] - viewX;
                    int drawY = itemY[n] - effectViewY;
                    switch (type) {
                        // Types 6 and 9 keep two frames side by side. A negative itemData shows
                        // the second frame by shifting the image left one width. The clip is cut
                        // at the view's top and bottom edges.
                        case 6:
                            if (drawX + itemWidths[type] > 2 && drawX < 130 && drawY + itemHeights[type] > 0 && drawY < 160) {
                                if (drawY + item6Height > 160) {
                                    graphics.setClip(drawX, drawY, item6Width, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, item6Width, drawY + item6Height - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, item6Width, item6Height);
                                }
                                if (itemData[n] >= 0) {
                                    graphics.drawImage(itemImages[type], drawX, drawY, 0);
                                } else {
                                    graphics.drawImage(itemImages[type], drawX - item6Width, drawY, 0);
                                }
                                graphics.setClip(2, 0, 128, 160);
                            }
                            break;
                        case 9:
                            if (drawX + itemWidths[type] > 2 && drawX < 130 && drawY + itemHeights[type] > 0 && drawY < 160) {
                                if (drawY + item9Height > 160) {
                                    graphics.setClip(drawX, drawY, item9Width, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, item9Width, drawY + item9Height - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, item9Width, item9Height);
                                }
                                if (itemData[n] >= 0) {
                                    graphics.drawImage(itemImages[type], drawX, drawY, 0);
                                } else {
                                    graphics.drawImage(itemImages[type], drawX - item9Width, drawY, 0);
                                }
                                graphics.setClip(2, 0, 128, 160);
                            }
                            break;
                        case 10:
                            if (drawX + item10Width > 2 && drawX < 130 && drawY + item10Height > 0 && drawY < 160) {
                                if (drawY + item10Height > 160) {
                                    graphics.setClip(drawX, drawY, item10Width, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, item10Width, drawY + item10Height - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, item10Width, item10Height);
                                }
                                // Type 10 is a four-frame strip, so frame 3 of a 16 px item draws
                                // the image at −48. It runs forward while itemData ≥ 0 and
                                // backward otherwise.
                                graphics.drawImage(itemImages[10], drawX - itemFrames[n] * item10Width, drawY, 0);
                                graphics.setClip(2, 0, 128, 160);
                                if (animTick >= 4) {
                                    if (itemData[n] >= 0) {
                                        itemFrames[n] = (byte) ((itemFrames[n] + 1) % 4);
                                    } else if (itemFrames[n] == 0) {
                                        itemFrames[n] = 3;
                                    } else {
                                        itemFrames[n]--;
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Spark and burst are positioned by their reference pixel, so culling
                            // uses half their size on each side.
                            if (drawX + item13Width / 2 > 2 && drawX - item13Width / 2 < 130
                                    && drawY + item13Height / 2 > 0 && drawY - item13Height / 2 < 160) {
                                sparkSprite.setRefPixelPosition(drawX, drawY);
                                sparkSprite.setFrame(itemFrames[n]);
                                sparkSprite.paint(graphics);
                            }
                            // Both effect types advance on every second frame, whether or not they
                            // are on screen.
                            if (frameCount % 2 == 0) {
                                itemFrames[n]++;
                                if (itemFrames[n] == 2) {
                                    // At frame 2 the effect acts once. itemData 99 starts player
                                    // flicker, any other value ≥ 0 is an enemy index whose frame
                                    // is restarted, and the value is then set to −1 so it cannot
                                    // fire again. −2 hides the player.
                                    if (itemData[n] >= 0) {
                                        if (itemData[n] == 99) {
                                            blinkOn = false;
                                            blinkPending = true;
                                            blinkTimeMillis = System.currentTimeMillis();
                                        } else {
                                            enemyFrames[itemData[n]] = 0;
                                        }
                                        itemData[n] = -1;
                                    } else if (itemData[n] == -2) {
                                        blinkOn = false;
                                        blinkPending = false;
                                    }
                                }
                                // For itemData −2 the health bar is redrawn when the effect ends.
                                if (itemFrames[n] == 3) {
                                    if (itemData[n] == -2) {
                                        this.needsRedraw = true;
                                        healthLoss = -1;
                                        healthLossTime = System.currentTimeMillis();
                                    }
                                    // The effect is removed at its last frame. n-- makes the loop
                                    // look at index n again.
                                    removeEffect(n);
                                    n--;
                                }
                            }
                            break;
                        case 14:
                            if (drawX + item14Width / 2 > 2 && drawX - item14Width / 2 < 130
                                    && drawY + item14Height / 2 > 0 && drawY - item14Height / 2 < 160) {
                                burstSprite.setRefPixelPosition(drawX, drawY);
                                burstSprite.setFrame(itemFrames[n]);
                                burstSprite.paint(graphics);
                            }
                            if (frameCount % 2 == 0) {
                                itemFrames[n]++;
                                if (itemFrames[n] == 2) {
                                    if (itemData[n] >= 0) {
                                        if (itemData[n] == 99) {
                                            blinkOn = false;
                                            blinkPending = true;
                                            blinkTimeMillis = System.currentTimeMillis();
                                        } else {
                                            enemyFrames[itemData[n]] = 0;
                                        }
                                        itemData[n] = -1;
                                    } else if (itemData[n] == -2) {
                                        blinkOn = false;
                                        blinkPending = false;
                                    }
                                }
                                // The burst has one more frame than the spark and is removed at
                                // frame 4 instead of 3.
                                if (itemFrames[n] == 4) {
                                    if (itemData[n] == -2) {
                                        this.needsRedraw = true;
                                        healthLoss = -1;
                                        healthLossTime = System.currentTimeMillis();
                                    }
                                    removeEffect(n);
                                    n--;
                                }
                            }
                            break;
                        case 15:
                            if (drawX + item15Width > 2 && drawX < 130 && drawY + item15Height > 0 && drawY < 160) {
                                graphics.drawImage(riseImage, drawX, drawY, 0);
                            }
                            break;
                        case 16:
                        case 17:
                            // Types 16 and 17 share the three-frame arrow strip and are skipped
                            // while arrowImage is null.
                            if (arrowImage == null || drawX + item17Width <= 2 || drawX >= 130
                                    || drawY + item17Height <= 0 || drawY >= 160) {
                                break;
                            }
                            if (drawY + item17Height > 160) {
                                graphics.setClip(drawX, drawY, item17Width, 160 - drawY);
                            } else if (drawY < 0) {
                                graphics.setClip(drawX, 0, item17Width, drawY + item17Height - 0);
                            } else {
                                graphics.setClip(drawX, drawY, item17Width, item17Height);
                            }
                            graphics.drawImage(arrowImage, drawX - itemFrames[n] * item17Width, drawY, 0);
                            if (animTick >= 4) {
                                itemFrames[n]++;
                                if (itemFrames[n] == 3) {
                                    itemFrames[n] = 0;
                                }
                            }
                            graphics.setClip(2, 0, 128, 160);
                            break;
                        // Type 50 occupies a slot but is never drawn. Any other type reaching the
                        // default must be below 18 to index the size tables.
                        case 50:
                            break;
                        default:
                            if (drawX + itemWidths[type] > 2 && drawX < 130 && drawY + itemHeights[type] > 0 && drawY < 160) {
                                graphics.drawImage(itemImages[type], drawX, drawY, 0);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {}
        // For facing ≠ 0 the weapon image is drawn one width further left, so the clip shows its
        // mirrored second frame.
        if (playerAction == 7) {
            if (animStep == 1) {
                if (facing == 0) {
                    graphics.setClip(playerScreenX + 17, playerScreenY + 6, item7Width, item7Height);
                    graphics.drawImage(itemImages[7], playerScreenX + 17, playerScreenY + 6, 0);
                } else {
                    graphics.setClip(playerScreenX + 8 - item7Width, playerScreenY + 6, item7Width, item7Height);
                    graphics.drawImage(itemImages[7], playerScreenX + 8 - item7Width - item7Width, playerScreenY + 6, 0);
                }
            } else if (animStep == 2) {
                if (facing == 0) {
                    graphics.setClip(playerScreenX + 25, playerScreenY + 8, item6Width, item6Height);
                    graphics.drawImage(itemImages[6], playerScreenX + 25, playerScreenY + 8, 0);
                } else {
                    graphics.setClip(playerScreenX, playerScreenY + 8, item6Width, item6Height);
                    graphics.drawImage(itemImages[6], playerScreenX - item6Width, playerScreenY + 8, 0);
                }
            }
        }
        try {
            if (actionTick >= 4) {
                actionTick = 0;
                actionCounter++;
                switch (playerAction) {
                    case 5:
                        break;
                    case 10:
                        {
                            // At the last step of sequence 11 the player is hidden and the time is
                            // recorded. The sequence does not loop.
                            if (blinkOn && animStep == animSequences[11].length - 1) {
                                blinkOn = false;
                                actionEndTime = System.currentTimeMillis();
                                break;
                            }
                            animStep++;
                            animFrame = animSequences[11][animStep];
                            int[] jumpX = {-5, -3, 2, -2, -2, -2};
                            int[] jumpY = {-7, -3, -4, -3, -2, -1};
                            if (facing == 0) {
                                // animFrame minus the first frame of sequence 11 indexes the
                                // six-entry jump tables. That sequence must therefore use
                                // consecutive frame numbers and at most six of them. With facing 0
                                // the first step moves x by +5 and y by −7 px.
                                playerX -= jumpX[animFrame - animSequences[11][0]];
                            } else {
                                playerX += jumpX[animFrame - animSequences[11][0]];
                            }
                            playerY += jumpY[animFrame - animSequences[11][0]] * 1000;
                            break;
                        }
                    default:
                        // At the end of a sequence, actions 7 and 8 fall back to the idle
                        // animation. Every other action loops from its first frame.
                        if (animStep == animSequences[animSet].length - 1) {
                            switch (playerAction) {
                                case 7:
                                case 8:
                                    setSpriteFrame((byte) 0, idleAnim, idleAnim);
                                    break;
                                default:
                                    animFrame = animSequences[animSet][0];
                                    animStep = 0;
                                    break;
                            }
                            break;
                        }
                        animStep++;
                        animFrame = animSequences[animSet][animStep];
                        switch (playerAction) {
                            case 7:
                                // The projectile appears on step 3, in front of the player: 25 px
                                // to the right, or one item6Width to the left when mirrored.
                                if (animStep == 3) {
                                    if (facing == 0) {
                                        addEffect((byte) 6, (byte) 0, playerX + 25, lastPlayerY + 8, 6);
                                    } else {
                                        addEffect((byte) 6, (byte) 0, playerX - item6Width, lastPlayerY + 8, -6);
                                    }
                                }
                                break;
                            case 8:
                                if (animStep == 5) {
                                    switch (selectedWeapon) {
                                        case 2:
                                            {
                                                shaking = true;
                                                shakeStart = System.currentTimeMillis();
                                                shakeDuration = 3000;
                                                int playerTop = playerY / 1000;
                                                // Six type-17 effects spawn 160 px above the
                                                // player's top, three on each side, one item17Width
                                                // (32) apart after a 5 px gap. The left ones sit at
                                                // playerX − 101, −69 and −37, the right ones at +30,
                                                // +62 and +94. Their speeds alternate between 3 and
                                                // 2.
                                                addEffect((byte) 17, (byte) 0, playerX - 3 * item17Width - 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX - 2 * item17Width - 5, playerTop - 160, 2);
                                                addEffect((byte) 17, (byte) 0, playerX - item17Width - 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + 5, playerTop - 160, 2);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + item17Width + 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + 2 * item17Width + 5, playerTop - 160, 2);
                                                break;
                                            }
                                        case 3:
                                            blinkPending = true;
                                            blinkOn = false;
                                            // blinkTimeMillis is set 4000 ms ahead, and flicker
                                            // stops 2000 ms after that time, so this weapon keeps
                                            // the player flickering for 6 s. Effects 13 and 14 set
                                            // the time to now, which gives 2 s.
                                            blinkTimeMillis = System.currentTimeMillis() + 4000L;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                playerSprite.setFrame(animFrame);
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            switch (gameState) {
                case 13:
                case 14:
                    {
                        // Door opening (13) or closing (14) animation
                        int doorX = doorTile % mapWidth * 16 - viewX - 2;
                        int doorY = (doorTile / mapWidth - 2) * 16 - viewY;
                        graphics.setColor(0);
                        // The door's bottom tile is doorTile and it is drawn three tiles (48 px)
                        // tall. Type 2 is three columns wide and splits at its 24 px centre, with
                        // a black gap of 2 × counter between the halves. Other types split a
                        // two-column door over a black backing.
                        if (doorType == 2) {
                            graphics.setClip(doorX, doorY, 24, 48);
                            graphics.drawImage(tileImages[this.tileMap[doorTile]], doorX - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - mapWidth]], doorX - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - 2 * mapWidth]], doorX - counter, doorY, 0);
                            // Right-hand door columns are looked up at tileCount − 1 − id, not at
                            // id itself.
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 - counter, doorY, 0);
                            graphics.setClip(doorX + 24, doorY, 24, 48);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 + counter, doorY, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 2]], doorX + 32 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 2]], doorX + 32 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 2]], doorX + 32 + counter, doorY, 0);
                            graphics.setClip(doorX, doorY, 48, 48);
                            // The black gap is drawn after the halves so it covers the door's
                            // middle.
                            graphics.fillRect(doorX + 24 - counter, doorY, 2 * counter, 48);
                        } else {
                            // The clip starts 2 px down, leaving the top rows of the door frame
                            // untouched.
                            graphics.setClip(doorX, doorY + 2, 32, 46);
                            graphics.fillRect(doorX, doorY, 32, 48);
                            graphics.drawImage(tileImages[this.tileMap[doorTile]], doorX - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - mapWidth]], doorX - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - 2 * mapWidth]], doorX - counter, doorY, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 + counter, doorY, 0);
                        }
                        graphics.setClip(2, 0, 128, 160);
                        playerSprite.setPosition(playerScreenX, playerScreenY);
                        if (facing == 0) {
                            playerSprite.setTransform(0);
                        } else {
                            playerSprite.setTransform(2);
                        }
                        playerSprite.paint(graphics);
                        int openWidth;
                        if (doorType == 2) {
                            openWidth = 24;
                        } else {
                            openWidth = 16;
                        }
                        if (gameState == 13) {
                            if (counter == openWidth) {
                                // A targetDoorTile of −1 marks a door that leaves the level rather
                                // than linking to another door.
                                if (this.targetDoorTile == -1) {
                                    triggerEvent((byte) 15, (byte) 22, (byte) 24);
                                    movePlayer((byte) 2, (byte) 1);
                                } else {
                                    // The source door's lower two rows get door tiles again and
                                    // the target area is cleared to tile 0.
                                    if (doorType == 1) {
                                        this.tileMap[doorTile] = this.tileMap[doorTile + 1] = (byte) (doorTiles[doorType] + 1);
                                        this.tileMap[doorTile - mapWidth] = this.tileMap[doorTile - mapWidth + 1] = doorTiles[doorType];
                                        this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = 0;
                                        this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1] = 0;
                                        this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1] = 0;
                                    } else {
                                        this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = this.tileMap[targetDoorTile + 2] = 0;
                                        this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1]
                                                = this.tileMap[targetDoorTile - mapWidth + 2] = 0;
                                        this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1]
                                                = this.tileMap[targetDoorTile - 2 * mapWidth + 2] = 0;
                                    }
                                    // After the closing squares (state 22) and the opening squares
                                    // (state 21), play resumes in state 14 with counter 16, which
                                    // runs the door-closing half.
                                    nextState = 14;
                                    if (doorType == 1) {
                                        // Teleport under the target door, with playerY in
                                        // thousandths. For a target tile on row 10, playerY = (12
                                        // × 16 − 25) × 1000 = 167000. A wide door uses row + 3 and
                                        // shifts x by 8.
                                        playerX = targetDoorTile % mapWidth * 16;
                                        playerY = ((targetDoorTile / mapWidth + 2) * 16 - 25) * 1000;
                                    } else {
                                        playerX = targetDoorTile % mapWidth * 16 + 8;
                                        playerY = ((targetDoorTile / mapWidth + 3) * 16 - 25) * 1000;
                                    }
                                    drawView();
                                    // drawView() runs with the player standing in the target
                                    // doorway, then the player is raised 16 px. State 14 later
                                    // adds 1000 on each of its 16 counter steps (counter restarts
                                    // at 16 after the opening squares), so the player ends exactly
                                    // back at the doorway.
                                    playerY -= 16000;
                                    gameState = 22;
                                    setSpriteFrame((byte) 0, (byte) 0, (byte) 0);
                                    doorTile = targetDoorTile;
                                }
                                // counter restarts at 0 here so the closing-squares transition of
                                // state 22 can grow it again from zero.
                                counter = 0;
                                break;
                            }
                            counter++;
                            // doorX + openWidth is the door's centre (16 of 32 px, or 24 of 48 px)
                            // and playerScreenX + 12 is the sprite's. The player steps one pixel
                            // per frame toward it while rising one pixel per frame.
                            if (playerScreenX + 12 != doorX + openWidth) {
                                if (playerScreenX + 12 < doorX + openWidth) {
                                    facing = 0;
                                    playerX++;
                                } else {
                                    facing = 10;
                                    playerX--;
                                }
                            }
                            playerY -= 1000;
                            break;
                        }
                        if (counter == 0) {
                            gameState = 1;
                            setSpriteFrame((byte) 0, (byte) 0, (byte) 0);
                            drawView();
                            break;
                        }
                        // Closing writes the target door's tiles back on every frame.
                        if (doorType == 1) {
                            this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = (byte) (doorTiles[doorType] + 1);
                            this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1] = doorTiles[doorType];
                            this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1]
                                    = (byte) (doorTiles[doorType] - 5);
                        } else {
                            this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 2] = (byte) (wideDoorTiles[doorType] + 2);
                            this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 2]
                                    = (byte) (wideDoorTiles[doorType] + 1);
                            this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 2]
                                    = wideDoorTiles[doorType];
                            this.tileMap[targetDoorTile + 1] = (byte) (wideDoorTiles[doorType] + 5);
                            this.tileMap[targetDoorTile + 1 - mapWidth] = doorTiles[doorType];
                            this.tileMap[targetDoorTile + 1 - 2 * mapWidth] = (byte) (wideDoorTiles[doorType] + 3);
                        }
                        // Closing runs counter down from 16. Each frame slides the halves back and
                        // lowers the player 1 px. When counter reaches 0, normal play (state 1)
                        // resumes.
                        counter--;
                        playerY += 1000;
                        break;
                    }
                case 21:
                    // Opening squares transition
                    graphics.setColor(0);
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 7; col++) {
                            graphics.fillRect(col * 20 + 10 - counter, row * 20 + 10 - counter, counter * 2, counter * 2);
                        }
                    }
                    counter--;
                    if (counter <= 0) {
                        // The opening squares shrink from the counter left by the closing ones
                        // (11) down to 0. counter is then set to 16 for the next state, which the
                        // door-closing state relies on.
                        counter = 16;
                        gameState = nextState;
                        if (nextState == 14) {
                            setSpriteFrame((byte) 0, (byte) 2, (byte) 2);
                        }
                    }
                    this.needsRedraw = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        scrollTick += 2;
        if (animTick >= 4) {
            animTick = 0;
        }
        // shakeDuration is in milliseconds from shakeStart.
        if (shaking && System.currentTimeMillis() - shakeStart > shakeDuration) {
            shaking = false;
        }
        if (raining) {
            graphics.setClip(2, 0, 128, 160);
            // Rain is shifted only in normal play (state 1).
            if (gameState == 1) {
                // Move the rain along with the camera
                int shiftX = lastPlayerX - playerX;
                int shiftY = lastPlayerY - playerY / 1000;
                // The rain follows the camera by the player's movement, but not while the last
                // player position is within 48/84 px of the left/right world edge or 64/96 px of
                // the top/bottom.
                if (lastPlayerX <= 48 || lastPlayerX >= worldWidth - 84) {
                    shiftX = 0;
                }
                if (lastPlayerY <= 64 || lastPlayerY >= worldHeight - 96) {
                    shiftY = 0;
                }
                if (shiftX != 0 || shiftY != 0) {
                    for (int n = 0; n < 80; n++) {
                        rainX[n] += shiftX;
                        rainY[n] += shiftY;
                    }
                }
            }
            for (int n = 0; n < 80; n++) {
                int dropX = rainX[n];
                int dropY = rainY[n];
                byte length = rainLength[n];
                byte slant = rainSlant[n];
                // A drop of length 4 gets (201, 204, 205) and each shorter step is 20 darker in
                // red and green.
                graphics.setColor(201 - (4 - length) * 20, 204 - (4 - length) * 20, 205);
                graphics.drawLine(dropX, dropY, dropX - length, dropY + slant);
                if (gameState == 1) {
                    // Drops only fall during normal play and freeze in every other state.
                    rainX[n] -= rainSpeed[n];
                    rainY[n] += rainSpeed[n];
                }
                if (dropX < -5) {
                    // Drops that leave the view respawn at a random x in 0..263, twice the screen
                    // width, so leftward-drifting drops also enter from the right.
                    rainX[n] = Math.abs(random.nextInt() % 264);
                    rainY[n] = -5;
                }
                if (dropY > 160) {
                    rainX[n] = Math.abs(random.nextInt() % 264);
                    rainY[n] = -5;
                }
                // Occasional lightning flash
                if (random.nextInt() % 2000 == 1) {
                    // nextInt() % 2000 == 1 hits about once in 4000 calls, because negative
                    // remainders never match. With 80 drops that is roughly a 2% chance of a flash
                    // per frame. Drops drawn after the flash paint over it.
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(2, 0, 128, 160);
                }
            }
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        // The black side bars are painted after every world layer. Items, effects and the player
        // can be clipped past x 2..130, and these bars hide anything drawn into the two-pixel
        // border on either side.
        graphics.fillRect(0, 0, 2, 160);
        graphics.fillRect(130, 0, 2, 160);
        try {
            if (gameState >= 101) {
                // Dim the game view behind the menu
                graphics.setClip(0, 0, 132, 176);
                // Full-screen ARGB buffer for the dim layer: 132 × 176 = 23232 pixels, one
                // scanline of 132 per row, blended because processAlpha is true. It is rebuilt on
                // every menu frame and dropped before System.gc() so it is not held between
                // frames.
                int[] overlay = new int[23232];
                for (int n = 0; n < 23232; n++) {
                    overlay[n] = -1060184855;
                }
                graphics.drawRGB(overlay, 0, 132, 0, 0, 132, 176, true);
                overlay = null;
                System.gc();
                drawMenu(graphics);
                dirty = false;
            }
        } catch (Exception e) {}
    }
}
