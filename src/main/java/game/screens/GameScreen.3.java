package game.screens;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Gameplay screen drawing a scrolling tile map.
 */
public class GameScreen extends Canvas
implements Runnable {

	private int[] itemX;

	private int[] itemY;

	private int[] enemyVelY;

	private int[] colBuffer;

	private byte pendingAction;

	private Image hudImage2;

	private Image bgImage;

	private int mapWidth;

	private int mapHeight;

	private int mapPixelWidth;

	private int mapPixelHeight;

	private byte[] tileMap;

	private byte[] tileFlags;

	private byte mapVariant;

	private int tileCount;

	private Image[] tileImages;

	private Image backgroundImage;

	private Graphics graphics;

	private boolean blinkOn;

	private boolean blinkPending;

	private boolean gameOver;

	private int playerX;

	private int playerY;

	private int tileX;

	private int tileY;

	private byte offsetX;

	private byte offsetY;

	private int elapsedTicks;

	private int frameCounter;

	private byte energy2;

	private byte cooldownTicks;

	private int hitCount;

	private int menuIndex;

	private int startX;

	private int startY;

	private int crouchOffset;

	private byte damageTaken;

	private long lastInputTime;

	private Sprite playerSprite;

	private Sprite alternateSprite;

	private boolean[] flags;

	private int[] blockX;

	private int[] blockY2;

	private int[] blockHitState;

	private long[] blockTimer;

	private Image bonusImage;

	private Image backgroundImage2;

	private int[] effectValues;

	private byte[] animType;

	private Image buttonImage;

	private byte[] actorTypes;

	private byte[] doorFlags;

	private int[] actorWorldX;

	private Image[] digitImages;

	private Image arrowImage;

	private Sprite heartSprite;

	private Sprite bounceSprite;

	private boolean introDone;

	private int clockOffset;

	private int scoreBase;

	private int lives;

	private byte bottomMargin;

	private Sprite digitSprite;

	private Image hudImage;

	private Image bannerImage;

	private Image iconImage;

	private boolean needsRedraw;

	private boolean actionPending;

	private byte gameState;

	private byte stepCount;

	private boolean soundOn;

	private static final byte[] stepLengths = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10,
											   10};

	private static final byte sprite14Width = ((GameScreen) null).entityWidths[14];

	private static final byte sprite14Height = ((GameScreen) null).
											   entityHeights[14];

	private static final byte sprite13Width = ((GameScreen) null).entityWidths[13];

	private static final byte sprite13Height = ((GameScreen) null).
											   entityHeights[13];

	private static final int[] imageOffsets = new int[] {
		0, 348, 716, 1519, 6659, 7449, 7643, 8094, 9046, 9365, 9680, 9938, 10183,
		10451, 10676, 10882, 11069, 11324, 11588, 12046, 12589, 12846, 13047,
		13562, 14216, 14621
	};

	/**
	 * Each image occupies bytes imageOffsets[n] up to imageOffsets[n+1], e.g. the first spans 348
	 * bytes. The last entry is the total length. An exception leaves every later field unset.
	 */
	private void loadImages() {
		try {
			int nImages = imageOffsets.length;
			byte[] ba = new byte[imageOffsets[nImages - 1]];
			InputStream is = ba.getClass().getResourceAsStream("/p");
			// read may return fewer bytes than asked, so it is repeated until the buffer is full.
			for (int n = 0; n < imageOffsets[nImages - 1]; ) {
				n += is.read(ba, n, imageOffsets[nImages - 1] - n);
			}
			is = null;
			System.gc();
			backgroundImage2 = Image.createImage(ba, imageOffsets[0],
												 imageOffsets[1] -
												 imageOffsets[0]);
			heartSprite = new Sprite(
				Image.createImage(ba, imageOffsets[1],
								  imageOffsets[2] - imageOffsets[1]), sprite13Width,
				sprite13Height);
			heartSprite.defineReferencePixel(sprite13Width / 2,
											 sprite13Height / 2);
			heartSprite.setTransform(0);
			bounceSprite = new Sprite(
				Image.createImage(ba, imageOffsets[2],
								  imageOffsets[3] - imageOffsets[2]), sprite14Width,
				sprite14Height);
			bounceSprite.defineReferencePixel(sprite14Width / 2,
											  sprite14Height / 2);
			bounceSprite.setTransform(0);
			playerSprite = new Sprite(
				Image.createImage(ba, imageOffsets[3],
								  imageOffsets[4] - imageOffsets[3]), 25, 25);
			playerSprite.defineReferencePixel(12, 12);
			alternateSprite =
				new Sprite(
				Image.createImage(ba, imageOffsets[4],
								  imageOffsets[5] - imageOffsets[4]), 28, 25);
			alternateSprite.defineReferencePixel(14, 12);
			digitSprite = new Sprite(
				Image.createImage(ba, imageOffsets[5],
								  imageOffsets[6] - imageOffsets[5]), 5, 5);
			digitSprite.defineReferencePixel(0, 0);
			bonusImage = Image.createImage(ba, imageOffsets[6],
										   imageOffsets[7] - imageOffsets[6]);
			arrowImage = Image.createImage(ba, imageOffsets[7],
										   imageOffsets[8] - imageOffsets[7]);
			digitImages = new Image[11];
			// Slots 8 to 18 hold the 11 digits. A digit that fails to decode stays null and the
			// rest still load.
			for (int n = 0; n < 11; n++) {
				try {
					digitImages[n] =
						Image.createImage(ba, imageOffsets[8 + n],
										  imageOffsets[9 + n] - imageOffsets[8 + n]);
				} catch (Exception e) {
					;
				}
			}
			backgroundImage = Image.createImage(144, 176);
			graphics = backgroundImage.getGraphics();
			hudImage2 = Image.createImage(ba, imageOffsets[19],
										  imageOffsets[20] - imageOffsets[19]);
			bgImage = Image.createImage(ba, imageOffsets[20],
										imageOffsets[21] - imageOffsets[20]);
			buttonImage = Image.createImage(ba, imageOffsets[21],
											imageOffsets[22] - imageOffsets[21]);
			hudImage = Image.createImage(ba, imageOffsets[22],
										 imageOffsets[23] - imageOffsets[22]);
			bannerImage = Image.createImage(ba, imageOffsets[23],
											imageOffsets[24] - imageOffsets[23]);
			iconImage = Image.createImage(ba, imageOffsets[24],
										  imageOffsets[25] - imageOffsets[24]);
			ba = null;
			System.gc();
		} catch (Exception e) {
			;
		}
	}

	private void drawView() {
		// playerY is stored in thousandths of a pixel. The 144x176 view holds 9x11 tiles of 16 px.
		int fTop = playerY / 1000;
		if (this.playerX <= 48) {
			this.tileX = 0;
			this.offsetX = 0;
		} else if (this.playerX >= this.mapPixelWidth - 84) {
			this.tileX = this.mapWidth - this.bottomMargin - 1;
			this.offsetX = 14;
		} else {
			// Keeps the player three tiles from the left, e.g. playerX 100 gives tileX 3 and
			// offsetX 4.
			this.tileX = this.playerX / 16 - 3;
			this.offsetX = (byte) (this.playerX % 16);
		}
		if (fTop <= 64) {
			this.tileY = 0;
			this.offsetY = 0;
		} else if (fTop >= this.mapPixelHeight - 96) {
			this.tileY = this.mapHeight - 10 - 1;
			this.offsetY = 15;
		} else {
			// E.g. fTop 200 gives tileY 8 and offsetY 8.
			this.tileY = fTop / 16 - 4;
			this.offsetY = (byte) (fTop % 16);
		}
		int tile = 0;
		int x = 0;
		int y = 0;
		try {
			int w = this.tileY * this.mapWidth + this.tileX;
			y = 0;
			for (int i = 0; i < 11; i++) {
				if (this.tileY + i >= this.mapHeight) {
					break;
				}
				x = 0;
				for (int j = 0; j < 9; j++) {
					if (this.tileX + j >= this.mapWidth) {
						break;
					}
					if (this.tileFlags[w + j] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w +
								j]],
												x, y, 0);
					} else {
						// Negative flags select tiles counted back from the end, e.g. tileCount 40
						// and map value 3 give image 36.
						this.graphics.drawImage(this.tileImages[this.tileCount -
								this.tileMap[w + j] - 1], x, y, 0);
					}
					x += 16;
				}
				w += this.mapWidth;
				y += 16;
			}
		} catch (Exception e) {
			;
		}
	}

	private void scrollView(int deltaX, int deltaY) {
		int dx = 0;
		int dy = 0;
		int wx = 0;
		int wy = 0;
		int fTop = playerY / 1000;
		this.offsetX += deltaX;
		this.offsetY += deltaY;
		// Crossing a tile boundary shifts the cached view one tile. A negative offset exposes a
		// new column or row at index 0. An offset of 16 or more exposes one at the far edge:
		// column 8 of 9, or row 10 of 11.
		if (this.offsetX < 0) {
			dx = 16;
			wx = 0;
		} else if (this.offsetX >= 16) {
			dx = -16;
			wx = 8;
		}
		if (this.offsetY < 0) {
			dy = 16;
			wy = 0;
		} else if (this.offsetY >= 16) {
			dy = -16;
			wy = 10;
		}
		// The position is recomputed as in drawView. When the view is clamped at an edge it was
		// already at, the shift is cancelled so the cache is not moved.
		if (this.playerX <= 48) {
			if (this.tileX == 0) {
				dx = 0;
			}
			this.tileX = 0;
			this.offsetX = 0;
		} else if (this.playerX >= this.mapPixelWidth - 84) {
			if (this.tileX == this.mapWidth - this.bottomMargin - 1) {
				dx = 0;
			}
			this.tileX = this.mapWidth - this.bottomMargin - 1;
			this.offsetX = 14;
		} else {
			this.tileX = this.playerX / 16 - 3;
			this.offsetX = (byte) (this.playerX % 16);
		}
		if (fTop <= 64) {
			if (this.tileY == 0) {
				dy = 0;
			}
			this.tileY = 0;
			this.offsetY = 0;
		} else if (fTop >= this.mapPixelHeight - 96) {
			if (this.tileY == this.mapHeight - 10 - 1) {
				dy = 0;
			}
			this.tileY = this.mapHeight - 10 - 1;
			this.offsetY = 15;
		} else {
			this.tileY = fTop / 16 - 4;
			this.offsetY = (byte) (fTop % 16);
		}
		if (dx == 0 && dy == 0) {
			return;
		}
		// Dir 1 is a right shift with no upward shift. Dir 2 is a downward shift with no right
		// shift. Every other combination falls to the single whole-image draw of case 0.
		int dir = 0;
		if (dx > 0) {
			if (dy >= 0) {
				dir = 1;
			}
		} else if (dy > 0) {
			dir = 2;
		}
		switch (dir) {
		case 0: // combine both coordinates
			this.graphics.setClip(0, 0, 144, 176);
			this.graphics.drawImage(backgroundImage, dx, dy, 0);
			break;
		case 1: // horizontal
			// Strips are copied from the far edge backwards because the image is drawn onto
			// itself: each strip reads the region 16 px before it, which must not have been
			// overwritten yet.
			for (int n = 128; n >= 0; n -= 16) {
				this.graphics.setClip(n, 0, 16, 176);
				this.graphics.drawImage(backgroundImage, 16, dy, 0);
			}
			break;
		case 2: // vertical
			// Same back-to-front order as the horizontal case, but in rows, so each row reads its
			// source before that source is overwritten.
			for (int n = 160; n >= 0; n -= 16) {
				this.graphics.setClip(0, n, 144, 16);
				this.graphics.drawImage(backgroundImage, dx, 16, 0);
			}
			break;
		default:
			break;
		}
		// Resets the clip so the new column and row are not cut to the last strip.
		this.graphics.setClip(0, 0, 144, 176);
		int w = 0;
		int x = 0;
		int y = 0;
		try {
			if (dx != 0) {
				w = this.tileY * this.mapWidth + this.tileX + wx;
				x = wx * 16;
				y = 0;
				for (int i = 0; i < 11; i++) {
					if (this.tileFlags[w] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w]],
												x, y, 0);
					} else {
						this.graphics.drawImage(this.tileImages[this.tileCount -
								1 -
								this.tileMap[w]], x, y, 0);
					}
					w += this.mapWidth;
					y += 16;
				}
			}
			if (dy != 0) {
				w = (this.tileY + wy) * this.mapWidth + this.tileX;
				y = wy * 16;
				x = 0;
				for (int j = 0; j < 9; j++) {
					if (this.tileFlags[w] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w]],
												x, y, 0);
					} else {
						this.graphics.drawImage(this.tileImages[this.tileCount -
								1 -
								this.tileMap[w]], x, y, 0);
					}
					w++;
					x += 16;
				}
			}
		} catch (Exception e) {
			;
		}
	}

	// Resets the level state and places the player at the given position
	private void startLevel(int playerX, int playerY) {
		this.playerX = playerX;
		this.playerY = playerY;
		setSpriteFrame((byte) 0, (byte) 0, (byte) 0);
		this.actionPending = false;
		this.cooldownTicks = 0;
		this.damageTaken = 0;
		this.energy2 = 50;
		this.crouchOffset = 0;
		this.menuIndex = 0;
		this.hitCount = 0;
		this.frameCounter = 0;
		this.elapsedTicks = 0;
		this.blinkOn = true;
		this.gameOver = false;
		this.blinkPending = false;
		this.needsRedraw = true;
		this.soundOn = false;
		this.introDone = false;
		this.lives = 0;
		this.scoreBase = 0;
		this.clockOffset = 0;
		this.lastInputTime = System.currentTimeMillis();
		this.gameState = 1;
		this.stepCount = 0;
		this.pendingAction = -1;
		if (this.itemX != null && this.itemX.length > 0) {
			int cnt = 0;
			for (int i = 0; i < this.mapHeight; i++) {
				// Every tile of type 28 spawns an item placed 32 px above the bottom of its row,
				// e.g. row 5 gives y 64. The item arrays must have room for all of them.
				for (int j = 0; j < this.mapWidth; j++) {
					if (getTileType(i * this.mapWidth + j) == 28) {
						this.itemX[cnt] = j * 16;
						this.itemY[cnt] = (i + 1) * 16 - 32;
						this.enemyVelY[cnt] = this.colBuffer[cnt] = 0;
						++cnt;
					}
				}
			}
		}
		if (this.blockX != null) {
			for (int i = this.blockX.length - 1; i >= 0; --i) {
				// A negative timer encodes a row, e.g. -5800 gives (5800 - 800) / 1000 = 5. The
				// block is then reset.
				if (this.blockTimer[i] < 0L) {
					this.blockY2[i] =
						(int) ( (-this.blockTimer[i] - 800L) / 1000L);
					this.blockHitState[i] = 1;
					this.blockTimer[i] = 0L;
				}
			}
		}
		// With a single actor, the stored start position replaces the arguments. This must happen
		// before drawView builds the view.
		if (this.actorWorldX.length == 1) {
			this.doorFlags[0] = stepLengths[10];
			this.playerX = this.startX;
			this.playerY = this.startY;
		}
		drawView();
		setMusic( (byte) (4 + this.mapVariant), (byte) -1);
	}
}
