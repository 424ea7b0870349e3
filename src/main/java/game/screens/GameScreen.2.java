package game.screens;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable {
   /**
    * Byte offset of each level's record in the "/m" resource, indexed by levelIndex.
    */
   private static final int[] levels = new int[]{0, 2502, 8754, 13756, 18758, 22510, 32312, 42314, 47316, 49818, 56070, 61072, 66074, 68076};
   /**
    * Enemy ids per stage, indexed by levelIndex2. The position in a row is that enemy's slot in
    * actorSprites.
    */
   private static final byte[][] levelEnemis = new byte[][]{{0, 1, 2, 3}, {8, 7, 6}, {0, 5, 4, 9}, {10, 11}};
   /**
    * Pixel heights used to stand an entity on the bottom of its tile row.
    */
   private static final byte[] EnemyPixelHeight = new byte[]{16, 16, 16, 15, 16, 12, 8, 6, 16, 10, 16, 16, 16, 17, 32, 25, 33, 33};
   private int[] itemX;
   private int[] itemY;
   private int[] colBuffer;
   private int[] enemyVelY;
   private int[] itemVelX;
   private int mapWidth;
   private int mapHeight;
   private int mapPixelWidth;
   private int mapPixelHeight;
   private byte[] tileMap;
   private byte[] tileFlags;
   private byte levelIndex;
   private byte levelIndex2;
   private byte mapVariant;
   private int tileCount;
   private int midFrame;
   private Image[] tileImages;
   private Image hazardImage;
   private int activeIndex;
   private byte offsetX;
   private byte offsetY;
   private byte bombCount;
   private int startX;
   private int startY;
   private int[] hazardXs;
   private int[] hazardYs;
   private int[] animTimers;
   private int[] animFrames;
   private byte[] objType;
   private boolean[] flags;
   private byte[] objectState;
   private int lastPeriod;
   private int[] blockX;
   private int[] blockY2;
   private int[] blockHitState;
   private long[] blockTimer;
   private int[] bonusX;
   private int[] bonusY;
   private int[] doorPositions;
   private int[] pickupFlags;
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
   private byte[] actorSpriteIndex;
   private byte[] doorFlags;
   private byte[] actorLimit;
   private int[] actorWorldX;
   private int[] actorWorldY;
   private int[] actorDirections;
   private int[] actorHoldTimer;
   private int[] actorStates;
   private long[] actorTimes;
   private byte[] actorStep;
   private Sprite[] actorSprites;
   private Image arrowImage;
   private boolean isFinalLevel;
   private byte[] floorLayer;
   private int[] decorIds;
   private int[] decorXs;
   private int markerIndex;
   private byte[] decorKinds;
   private boolean needsRedraw;
   private int menuIndex3;
   private boolean loaded;
   private byte gameState;
   private byte nextScreenState;
   private int level;
   private byte loadedStage;
   /**
    * Frame sizes per enemy id, used as Sprite frame width and height.
    */
   private static final byte[] spriteWidths = new byte[]{16, 16, 16, 16, 25, 25, 25, 25, 16, 25, 25, 47};
   private static final byte[] spriteHeights = new byte[]{17, 13, 16, 16, 25, 25, 25, 25, 16, 25, 25, 25};
   private static final byte[] stepLengths = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10};
   private static final byte[] markerCodes = new byte[]{24, 59, 63, 28, 67, 71};
   /**
    * Pairs per mapVariant v: entry 2v starts its block in "/t", 2v+1 ends the hazard image, 2v+2
    * starts the next block. For v=1 the block is 20027-11267=8760 bytes, the first 424 of them the
    * image.
    */
   private static final int[] stageStarts = new int[]{0, 359, 11267, 11691, 20027, 20437, 32168};
   /**
    * Enemy id e occupies bytes [spriteOffsets[e], spriteOffsets[e+1]) of "/e", so id 0 is 330
    * bytes. The last entry is the total size.
    */
   private static final int[] spriteOffsets = new int[]{0, 330, 645, 1020, 1750, 2241, 3088, 4026, 5194, 5557, 5964, 8323, 9410};

   /**
    * Loads a level in steps, one per call: each case does its work and moves this.level to the
    * next step, and step 10 starts play. Steps 3, 4, 5 and 7 only advance.
    */
   private void advanceLoad() {
      switch (this.level) {
         case 0:
            this.level = 1;
            break;
         case 1:
            this.releaseMenu();
            this.openStore();
            // The current levelIndex is stored under id 1 before the map is read.
            this.writeValue((byte)1, this.levelIndex);
            this.closeStore();

            try {
               byte[] buffer = new byte[1];
               InputStream in = buffer.getClass().getResourceAsStream("/m");
               // Returning here leaves this.level at 1, so the next call tries this step again.
               if (in == null) {
                  return;
               }

               in.skip(levels[this.levelIndex]);

               // Loops until one byte arrives, because a read may return 0 bytes.
               for(int read = 0; read < 1; read = in.read(buffer, 0, 1)) {
               }

               // Bytes are signed. Adding 256 maps -128..-1 to 128..255, so a stored 200 reads as
               // -56 and becomes 200 again.
               this.mapWidth = buffer[0];
               if (this.mapWidth < 0) {
                  this.mapWidth = 256 + this.mapWidth;
               }

               for(int read = 0; read < 1; read = in.read(buffer, 0, 1)) {
               }

               this.mapHeight = buffer[0];
               if (this.mapHeight < 0) {
                  this.mapHeight = 256 + this.mapHeight;
               }

               // Tiles are 16 pixels square. The pixel size is taken before short maps are padded,
               // so mapPixelHeight keeps the unpadded row count.
               this.mapPixelWidth = this.mapWidth * 16;
               this.mapPixelHeight = this.mapHeight * 16;
               // Old arrays are dropped before the new ones are allocated, so the collector can
               // reclaim them first.
               this.tileMap = null;
               this.tileFlags = null;
               System.gc();
               // At least 12 rows are allocated so that a short map can be padded below.
               if (this.mapHeight < 12) {
                  this.tileMap = new byte[this.mapWidth * 12];
               } else {
                  this.tileMap = new byte[this.mapWidth * this.mapHeight];
               }

               int mapSize = this.mapWidth * this.mapHeight;
               // A read may return only part of the request, so this loops until mapSize bytes are
               // in.
               for(int offset = 0; offset < mapSize; offset += in.read(this.tileMap, offset, mapSize - offset)) {
               }

               if (this.mapHeight < 12) {
                  this.tileFlags = new byte[this.mapWidth * 12];
               } else {
                  this.tileFlags = new byte[this.mapWidth * this.mapHeight];
               }

               for(int offset = 0; offset < this.mapWidth * this.mapHeight; offset += in.read(this.tileFlags, offset, this.mapWidth * this.mapHeight - offset)) {
               }

               if (this.mapHeight < 12) {
                  // maps shorter than 12 rows are padded with empty tiles
                  for(int pos = this.tileMap.length - 1; pos >= this.mapWidth * this.mapHeight; --pos) {
                     this.tileMap[pos] = 0;
                     this.tileFlags[pos] = 0;
                  }

                  // From here on, row loops use 12 rows for short maps.
                  this.mapHeight = 12;
               }

               in.close();
               in = null;
               buffer = null;
               System.gc();
               // The low 7 bits of the first flag byte, minus 30, give the stage; for example 32
               // gives stage 2. Stage 3 uses the tile set of variant 2.
               this.levelIndex2 = (byte)((this.tileFlags[0] & 127) - 30);
               this.mapVariant = this.levelIndex2;
               if (this.levelIndex2 == 3) {
                  this.mapVariant = 2;
               }
            } catch (Exception e) {
            }

            // Any exception above is swallowed and loading still moves on.
            this.level = 2;
            break;
         case 2:
            try {
               // Tile images are rebuilt only when the stage differs from the one last finished in
               // step 10.
               if (this.levelIndex2 != this.loadedStage) {
                  this.tileImages = null;
                  System.gc();
                  int start = stageStarts[this.mapVariant * 2];
                  int length = stageStarts[(this.mapVariant + 1) * 2] - start;
                  byte[] data = new byte[length];
                  InputStream in = data.getClass().getResourceAsStream("/t");
                  in.skip(start);

                  for(int offset = 0; offset < length; offset += in.read(data, offset, length - offset)) {
                  }

                  in = null;
                  System.gc();
                  // The first imageLength bytes form the hazard image. The rest is split into
                  // 16x16 tile images.
                  int imageLength = stageStarts[this.mapVariant * 2 + 1] - stageStarts[this.mapVariant * 2];
                  this.tileImages = this.splitImages(data, imageLength, data.length - imageLength, (byte)16, (byte)16);
                  this.hazardImage = null;
                  System.gc();
                  this.hazardImage = Image.createImage(data, 0, imageLength);
                  this.tileCount = this.tileImages.length;
                  this.midFrame = this.tileCount / 2;
                  System.gc();
               }

               // Variant 2 (stages 2 and 3) collects marker tiles in two passes: a count, then a
               // fill, so the arrays match exactly.
               if (this.mapVariant == 2) {
                  int markerCount = 0;

                  for(int pos = 0; pos < this.mapWidth * this.mapHeight; ++pos) {
                     if (this.tileMap[pos] == markerCodes[0] || this.tileMap[pos] == markerCodes[3]) {
                        ++markerCount;
                     }
                  }

                  this.decorIds = new int[markerCount];
                  this.decorXs = new int[markerCount];
                  this.decorKinds = new byte[markerCount];
                  this.markerIndex = 0;
                  int index = 0;

                  for(int pos = 0; pos < this.mapWidth * this.mapHeight; ++pos) {
                     if (this.tileMap[pos] == markerCodes[0]) {
                        this.decorKinds[index] = 0;
                        // decorIds gets the pixel x and decorXs the pixel y. With mapWidth 100,
                        // pos 250 gives x 800 and y 32.
                        this.decorIds[index] = pos % this.mapWidth * 16;
                        this.decorXs[index] = pos / this.mapWidth * 16;
                        ++index;
                     } else if (this.tileMap[pos] == markerCodes[3]) {
                        this.decorKinds[index] = 3;
                        this.decorIds[index] = pos % this.mapWidth * 16;
                        this.decorXs[index] = pos / this.mapWidth * 16;
                        ++index;
                     }
                  }
               }
            } catch (Exception e) {
            }

            this.level = 3;
            break;
         case 3:
            this.level = 4;
            break;
         case 4:
            this.level = 5;
            break;
         case 5:
            this.level = 6;
            break;
         case 6:
            try {
               // As in step 2, sprites are reloaded only on a stage change. The whole "/e"
               // resource is read and each sprite's bytes are cut out of it.
               if (this.levelIndex2 != this.loadedStage) {
                  if (this.actorSprites != null) {
                     for(int index = 0; index < this.actorSprites.length; ++index) {
                        this.actorSprites[index] = null;
                     }

                     this.actorSprites = null;
                  }

                  System.gc();
                  int spriteCount = levelEnemis[this.levelIndex2].length;
                  int size = spriteOffsets[spriteOffsets.length - 1];
                  byte[] data = new byte[size];
                  InputStream in = data.getClass().getResourceAsStream("/e");

                  for(int offset = 0; offset < size; offset += in.read(data, offset, size - offset)) {
                  }

                  this.actorSprites = new Sprite[spriteCount];

                  for(int index = 0; index < spriteCount; ++index) {
                     byte enemy = levelEnemis[this.levelIndex2][index];
                     this.actorSprites[index] = new Sprite(Image.createImage(data, spriteOffsets[enemy], spriteOffsets[enemy + 1] - spriteOffsets[enemy]), spriteWidths[enemy], spriteHeights[enemy]);
                     // The reference pixel is the frame centre.
                     this.actorSprites[index].defineReferencePixel(spriteWidths[enemy] / 2, spriteHeights[enemy] / 2);
                  }

                  data = null;
                  in = null;
                  System.gc();
               }
            } catch (Exception e) {
            }

            this.level = 7;
            break;
         case 7:
            this.level = 8;
            break;
         case 8:
            System.gc();
            this.level = 9;
            break;
         case 9: {
            int blockCount = 0;
            // Starts at 1, so doorPositions has one slot beyond the counted door tiles.
            int doorCount = 1;
            int actorCount = 0;
            int bonusCount = 0;
            int pickupCount = 0;
            int extraCount = 0;
            int animCount = 0;
            int itemCount = 0;
            int reservedEffectCount = 0;
            this.entityCount = 0;
            this.lastPeriod = 0;
            int rowStart = 0;

            // count the objects of each kind to size the arrays
            for(int row = 0; row < this.mapHeight; ++row) {
               for(int col = 0; col < this.mapWidth; ++col) {
                  // The top bit of a flag byte is masked off. Tiles 50, 49 and 48 fall through, so
                  // 50 reserves 3 hazard slots, 49 reserves 2 and the rest 1. This matches the
                  // slots loop in the second pass.
                  switch(this.tileFlags[rowStart + col] & 127) {
                     case 3:
                        ++pickupCount;
                        break;
                     case 7:
                     case 45:
                     case 47:
                        ++this.lastPeriod;
                        break;
                     case 13:
                        ++doorCount;
                        break;
                     case 15:
                     case 20:
                        ++this.entityCount;
                        break;
                     case 21:
                        ++blockCount;
                        break;
                     case 22:
                        ++bonusCount;
                        break;
                     case 24:
                        ++actorCount;
                        break;
                     case 28:
                        ++itemCount;
                        break;
                     case 50:
                        ++this.lastPeriod;
                     case 49:
                        ++this.lastPeriod;
                     case 48:
                     case 51:
                     case 52:
                     case 53:
                        ++animCount;
                        ++this.lastPeriod;
                        break;
                     // A type-54 tile takes no hazard slot but reserves one effect slot.
                     case 54:
                        ++animCount;
                        ++this.entityCount;
                        ++reservedEffectCount;
                        break;
                     // Counted only when arrowImage exists, matching the skip in the second pass.
                     case 55:
                        if (this.arrowImage != null) {
                           ++this.entityCount;
                        }
                        break;
                     default:
                        break;
                  }
               }

               rowStart += this.mapWidth;
            }

            this.hazardXs = new int[this.lastPeriod + extraCount];
            this.hazardYs = new int[this.lastPeriod + extraCount];
            this.animTimers = new int[this.lastPeriod + extraCount];
            this.animFrames = new int[this.lastPeriod + extraCount];
            this.flags = new boolean[this.lastPeriod + extraCount];
            this.objType = new byte[this.lastPeriod + extraCount];
            this.objectState = new byte[extraCount];
            // lastPeriod held the hazard count. It is reset here and reused as the write index,
            // ending as the number of filled hazard slots.
            this.lastPeriod = 0;
            this.blockX = new int[blockCount];
            this.blockY2 = new int[blockCount];
            this.blockHitState = new int[blockCount];
            this.blockTimer = new long[blockCount];
            int blockIndex = 0;
            this.doorPositions = new int[doorCount];

            // -1 marks a door slot not yet filled. Placement relies on it to choose the second
            // slot of a pair.
            for(int index = 0; index < doorCount; ++index) {
               this.doorPositions[index] = -1;
            }

            this.bonusX = new int[bonusCount];
            this.bonusY = new int[bonusCount];
            int bonusIndex = 0;
            this.pickupFlags = new int[pickupCount];

            for(int index = 0; index < pickupCount; ++index) {
               this.pickupFlags[index] = -1;
            }

            // Fifteen slots beyond the counted entities remain free after placement.
            this.effectTypes = new byte[this.entityCount + 15];
            this.effectKinds = new byte[this.entityCount + 15];
            this.entityX = new int[this.entityCount + 15];
            this.entityY = new int[this.entityCount + 15];
            this.effectValues = new int[this.entityCount + 15];
            this.effectStartTimes = new long[this.entityCount + 15];
            // the first slots are kept for the effects of type-54 tiles
            this.entityCount = reservedEffectCount;
            int effectIndex = 0;
            this.animType = new byte[animCount];
            this.animDir = new byte[animCount];
            this.blockObjectIndex = new byte[animCount];
            this.animPhase = new byte[animCount];
            this.blockX2 = new int[animCount];
            this.blockY = new int[animCount];
            int animIndex = 0;
            this.itemX = new int[itemCount];
            this.itemY = new int[itemCount];
            this.colBuffer = new int[itemCount];
            this.enemyVelY = new int[itemCount];
            this.itemVelX = new int[itemCount];
            int itemIndex = 0;
            this.actorTypes = new byte[actorCount];
            this.actorSpriteIndex = new byte[actorCount];
            this.doorFlags = new byte[actorCount];
            this.actorStep = new byte[actorCount];
            this.actorLimit = new byte[actorCount];
            this.actorWorldX = new int[actorCount];
            this.actorWorldY = new int[actorCount];
            this.actorDirections = new int[actorCount];
            this.actorHoldTimer = new int[actorCount];
            this.actorStates = new int[actorCount];
            this.actorTimes = new long[actorCount];
            int actorIndex = 0;

            try {
               rowStart = 0;

               // place the objects described by the tile flags
               for(int row = 0; row < this.mapHeight; ++row) {
                  for(int col = 0; col < this.mapWidth; ++col) {
                     int pos = rowStart + col;
                     byte tile = this.getTileType(pos);
                     switch(tile) {
                        case 3: {
                           // The pickup number is two digit tiles, each minus 30: the tile to the
                           // left gives the tens and the tile below-left gives the units. Tiles 32
                           // and 35 give 25. It must be below pickupCount.
                           int pickup = (this.getTileType(pos - 1) - 30) * 10 + (this.getTileType(pos - 1 + this.mapWidth) - 30);
                           this.pickupFlags[pickup] = pos;
                           break;
                        }
                        case 7:
                        case 45:
                        case 46:
                        case 47:
                           this.hazardXs[this.lastPeriod] = col * 16;
                           this.hazardYs[this.lastPeriod] = row * 16;
                           this.animTimers[this.lastPeriod] = this.animFrames[this.lastPeriod] = 0;
                           switch(tile) {
                              case 7:
                                 this.objType[this.lastPeriod] = 0;
                                 this.flags[this.lastPeriod] = false;
                                 break;
                              case 45:
                                 this.objType[this.lastPeriod] = 1;
                                 this.flags[this.lastPeriod] = true;
                                 break;
                              case 47:
                                 this.objType[this.lastPeriod] = 3;
                                 this.flags[this.lastPeriod] = true;
                                 break;
                              default:
                                 break;
                           }

                           ++this.lastPeriod;
                           break;
                        case 13: {
                           // A door tile with tile 12 to its left is skipped.
                           if (this.getTileType(pos - 1) == 12) {
                              break;
                           }

                           // Each portal index owns slots 2p and 2p+1. The first door found fills
                           // 2p and the second fills 2p+1.
                           int door = this.getPortalIndex(pos) << 1;
                           if (this.doorPositions[door] != -1) {
                              ++door;
                           }

                           this.doorPositions[door] = pos;
                           // A door in one of the last two slots is also copied into the following
                           // slot.
                           if (door >= doorCount - 2) {
                              this.doorPositions[door + 1] = pos;
                           }
                           break;
                        }
                        case 15:
                           this.effectTypes[this.entityCount] = 8;
                           this.effectKinds[this.entityCount] = (byte)this.getPortalIndex(pos);
                           this.entityX[this.entityCount] = col * 16;
                           // Bottom-aligns the entity with its row: row 5 and height 16 give y 80.
                           this.entityY[this.entityCount] = (row + 1) * 16 - EnemyPixelHeight[8];
                           this.effectValues[this.entityCount] = 0;
                           ++this.entityCount;
                           break;
                        case 20:
                           this.effectTypes[this.entityCount] = 0;
                           // The kind comes from the tile above, minus 14, so tile 16 gives kind
                           // 2.
                           this.effectKinds[this.entityCount] = (byte)(this.getTileType(pos - this.mapWidth) - 16 + 2);
                           this.entityX[this.entityCount] = col * 16;
                           this.entityY[this.entityCount] = (row + 1) * 16 - EnemyPixelHeight[0] - 3;
                           this.effectValues[this.entityCount] = 0;
                           ++this.entityCount;
                           break;
                        case 21:
                           this.blockX[blockIndex] = col * 16;
                           this.blockY2[blockIndex] = row * 16;
                           this.blockHitState[blockIndex] = 1;
                           this.blockTimer[blockIndex] = 0L;
                           ++blockIndex;
                           break;
                        case 22:
                           this.bonusX[bonusIndex] = col * 16;
                           this.bonusY[bonusIndex] = (row + 1) * 16 - 32;
                           ++bonusIndex;
                           break;
                        case 24: {
                           // The actor type comes from the tile one row down and one column right,
                           // minus 30.
                           int actorType = this.getTileType(pos + this.mapWidth + 1) - 30;
                           this.actorTypes[actorIndex] = (byte)actorType;
                           this.actorSpriteIndex[actorIndex] = this.indexInRow(actorType, this.levelIndex2);
                           byte limit = this.getTileType(pos + 1);
                           // Tile 0 to the right means no limit, stored as -1.
                           if (limit == 0) {
                              this.actorLimit[actorIndex] = -1;
                           } else {
                              this.actorLimit[actorIndex] = (byte)(limit - 16 + 2);
                           }

                           this.doorFlags[actorIndex] = stepLengths[actorType];
                           this.actorStep[actorIndex] = 0;
                           this.actorWorldX[actorIndex] = col * 16;
                           // The actor's bottom sits on the row below: row 3 and type 4 (height
                           // 25) give 80-25=55.
                           this.actorWorldY[actorIndex] = (row + 2) * 16 - spriteHeights[actorType];
                           this.actorStates[actorIndex] = this.actorDirections[actorIndex] = this.actorHoldTimer[actorIndex] = 0;
                           if (this.getTileType(pos + this.mapWidth) == 0) {
                              this.actorDirections[actorIndex] = 2;
                           }

                           // Type 1 keeps its starting y in actorStates. For type 9, tile 10 below
                           // means direction -1, otherwise 1.
                           if (actorType == 1) {
                              this.actorStates[actorIndex] = this.actorWorldY[actorIndex];
                           } else if (actorType == 9) {
                              if (this.getTileType(pos + this.mapWidth) == 10) {
                                 this.actorDirections[actorIndex] = -1;
                              } else {
                                 this.actorDirections[actorIndex] = 1;
                              }
                           }

                           this.actorTimes[actorIndex] = 0L;
                           ++actorIndex;
                           break;
                        }
                        case 28:
                           this.itemX[itemIndex] = col * 16;
                           this.itemY[itemIndex] = (row + 1) * 16 - 32;
                           this.colBuffer[itemIndex] = this.enemyVelY[itemIndex] = 0;
                           // Tile 10 above starts the item moving left.
                           if (this.getTileType(pos - this.mapWidth) == 10) {
                              this.itemVelX[itemIndex] = -4;
                           } else {
                              this.itemVelX[itemIndex] = 4;
                           }

                           ++itemIndex;
                           break;
                        case 29:
                           this.startX = col * 16;
                           // Only y is scaled by 1000. Row 10 gives (176-25)*1000=151000.
                           this.startY = ((row + 1) * 16 - 25) * 1000;
                           break;
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54: {
                           this.animType[animIndex] = 0;
                           this.blockX2[animIndex] = col * 16 + 4;
                           this.blockY[animIndex] = row * 16 + 8 + 6;
                           // Tile 0 stays phase 0; any other value has 30 taken off. The phase
                           // times 32 is cast to a byte, so phase 3 gives 96 and phase 4 wraps to
                           // -128.
                           int phase = this.getTileType(pos + this.mapWidth);
                           if (phase != 0) {
                              phase -= 30;
                           }

                           this.animPhase[animIndex] = (byte)(phase * 32);
                           // Points to this object's first hazard slot. For type 54 it is replaced
                           // by the effect slot index.
                           this.blockObjectIndex[animIndex] = (byte)this.lastPeriod;
                           int slots = 1;
                           switch(tile) {
                              case 49:
                                 this.animType[animIndex] = 1;
                                 slots = 2;
                                 break;
                              case 50:
                                 this.animType[animIndex] = 2;
                                 slots = 3;
                                 break;
                              case 51:
                                 this.animType[animIndex] = 3;
                                 break;
                              case 52:
                                 this.animType[animIndex] = 4;
                                 break;
                              case 53:
                                 this.animType[animIndex] = 5;
                                 this.animDir[animIndex] = 2;
                                 break;
                              case 54:
                                 this.animType[animIndex] = 11;
                                 this.blockY[animIndex] -= 16;
                                 break;
                              default:
                                 break;
                           }

                           // Only types below 8 take hazard slots. Type 11 (tile 54) fills a
                           // reserved effect slot from the front of the effect arrays instead.
                           if (this.animType[animIndex] < 8) {
                              for(int slot = 0; slot < slots; ++slot) {
                                 this.hazardXs[this.lastPeriod] = col * 16;
                                 this.hazardYs[this.lastPeriod] = row * 16;
                                 this.animTimers[this.lastPeriod] = this.animFrames[this.lastPeriod] = 0;
                                 this.flags[this.lastPeriod] = true;
                                 this.objType[this.lastPeriod] = 0;
                                 ++this.lastPeriod;
                              }
                           } else {
                              this.blockObjectIndex[animIndex] = (byte)effectIndex;
                              this.effectTypes[effectIndex] = 15;
                              this.effectKinds[effectIndex] = 0;
                              this.entityX[effectIndex] = 0;
                              this.entityY[effectIndex] = 0;
                              this.effectValues[effectIndex] = 0;
                              ++effectIndex;
                           }

                           ++animIndex;
                           break;
                        }
                        case 55:
                           if (this.arrowImage == null) {
                              break;
                           }

                           this.effectTypes[this.entityCount] = 50;
                           this.entityX[this.entityCount] = col * 16;
                           this.entityY[this.entityCount] = (row + 1) * 16;
                           this.effectValues[this.entityCount] = 0;
                           this.effectKinds[this.entityCount] = (byte)(this.getTileType(pos + 1) - 30);
                           // The delay in seconds is the tile below minus 30, so tile 33 starts
                           // 3000 ms after loading.
                           this.effectStartTimes[this.entityCount] = System.currentTimeMillis() + (this.getTileType(pos + this.mapWidth) - 30) * 1000;
                           ++this.entityCount;
                           break;
                        default:
                           break;
                     }
                  }

                  rowStart += this.mapWidth;
               }
            } catch (Exception e) {
            }

            this.level = 10;
            break;
         }
         case 10:
            // Steps 2 and 6 compare against this value on the next load.
            this.loadedStage = this.levelIndex2;
            if (this.levelIndex == 100) {
               this.isFinalLevel = true;
            } else {
               this.isFinalLevel = false;
            }

            this.activeIndex = -1;
            this.bombCount = 0;
            this.offsetY = 0;
            this.offsetX = 0;
            this.startLevel(this.startX, this.startY);
            // Levels 0, 4 and 8 pass through startGame with 25, 26 or 27. The others go straight
            // to state 22.
            if (this.levelIndex != 0 && this.levelIndex != 4 && this.levelIndex != 8) {
               this.menuIndex3 = 0;
               this.gameState = 22;
               this.nextScreenState = 1;
               break;
            }

            this.startGame((byte)(25 + this.levelIndex / 4), (byte)22, (byte)1);
            break;
         default:
            break;
      }
   }

}
