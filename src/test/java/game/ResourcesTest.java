/*
 * Checks the packed resource files /p, /t, /e and /m against the offset and size tables that
 * GameScreen holds as static fields. The image files are cut at consecutive offsets, and each
 * piece is decoded with ImageIO and checked for frame height and frame count. The level file is
 * parsed for its size, its stage and its single start. Each table's last offset must equal the
 * file's length, so no bytes are left unused or missing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.screens.GameScreen;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The packed resources split at the offsets GameScreen keeps and decode into the frames it cuts. */
public class ResourcesTest {

    private static byte[] read(String name) throws Exception {
        InputStream in = GameScreen.class.getResourceAsStream(name);
        assertNotNull(name, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until read returns -1 at the end of the stream.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static <T> T table(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works only for static fields, which these tables are.
        return (T) field.get(null);
    }

    /** Decodes bytes [from, to) and checks they hold at least `frames` frames of w × h, in one row. */
    private static BufferedImage frames(byte[] data, int from, int to, int w, int h, int frames) throws Exception {
        // The piece runs from offset from to to, so its length is to - from.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, from, to - from));
        assertNotNull("image at " + from, image);
        assertEquals("height at " + from, h, image.getHeight());
        // A strip 100 px wide cut 25 px wide holds 4 frames; the width must be a whole multiple of
        // the frame width.
        assertTrue("frames at " + from, image.getWidth() % w == 0 && image.getWidth() / w >= frames);
        return image;
    }

    /** The HUD's digits and ability icons are flat fills, so each frame needs a colour of its own to be told apart. */
    private static void ownColours(BufferedImage image, int w) {
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < image.getWidth(); x += w) {
            // Samples the top-left pixel of each frame; add returns false on a colour seen before.
            assertTrue("frame at x " + x, colours.add(image.getRGB(x, 0)));
        }
    }

    @Test
    public void imagesDecodeIntoTheirFrames() throws Exception {
        int[] at = table("imageOffsets");
        byte[] p = read("/p");
        // The last offset must equal the file length, so no bytes are left over.
        assertEquals(at[at.length - 1], p.length);
        byte[] widths = table("effectWidths");
        byte[] heights = table("effectHeights");
        // hazard, spark, burst, player, attack, digits, crate, rocks
        int[][] sprites = {{25, 25, 1}, {16, 17, 3}, {32, 32, 4}, {25, 25, 28}, {28, 25, 4}, {5, 5, 10}, {32, 32, 1}, {32, 33, 3}};
        for (int n = 0; n < sprites.length; n++) {
            // Pieces 0 to 7 of /p are the sprites listed above, each with its frame width, height
            // and minimum count.
            frames(p, at[n], at[n + 1], sprites[n][0], sprites[n][1], sprites[n][2]);
        }
        for (int kind = 0; kind <= 10; kind++) {
            // Kind 10 holds 4 frames, kinds 6, 7 and 9 hold 2, and the rest hold 1; pieces 8 to 18
            // hold kinds 0 to 10.
            int strip = kind == 10 ? 4 : kind == 6 || kind == 7 || kind == 9 ? 2 : 1;
            frames(p, at[8 + kind], at[9 + kind], widths[kind], heights[kind], strip);
        }
        frames(p, at[22], at[23], 132, 16, 1);
        frames(p, at[23], at[24], 64, 48, 1);
        // Pieces 24 (the ability icons) and 5 (the digits) need a distinct colour in every frame.
        ownColours(frames(p, at[24], at[25], 14, 14, 4), 14);
        ownColours(frames(p, at[5], at[6], 5, 5, 10), 5);

        int[] stages = table("tileSetOffsets");
        byte[] t = read("/t");
        assertEquals(stages[stages.length - 1], t.length);
        // Each of the 3 stages takes two pieces: a single 32 × 16 image and then the tile image.
        for (int v = 0; v < 3; v++) {
            frames(t, stages[2 * v], stages[2 * v + 1], 32, 16, 1);
            BufferedImage tiles = ImageIO.read(new ByteArrayInputStream(t, stages[2 * v + 1], stages[2 * v + 2] - stages[2 * v + 1]));
            // Tile numbers up to 74 are drawn, and the strip's second half is the mirrored copy.
            assertTrue(tiles.getWidth() / 16 * (tiles.getHeight() / 16) >= 150);
        }

        int[] sprite = table("spriteOffsets");
        byte[] e = read("/e");
        assertEquals(sprite[sprite.length - 1], e.length);
        byte[] spriteWidths = table("spriteWidths");
        byte[] spriteHeights = table("spriteHeights");
        byte[][] phases = table("frameOffsets");
        for (int type = 0; type < 12; type++) {
            // The frame count needed for each of the 12 enemy types is the length of its
            // frameOffsets row.
            frames(e, sprite[type], sprite[type + 1], spriteWidths[type], spriteHeights[type], phases[type].length);
        }
    }

    @Test
    public void levelsParseWithTheirStageAndOneStart() throws Exception {
        int[] at = table("levelOffsets");
        byte[] m = read("/m");
        assertEquals(at[at.length - 1], m.length);
        for (int level = 0; level < 13; level++) {
            // A level starts with its width and height in bytes, read unsigned.
            int width = m[at[level]] & 255;
            int height = m[at[level] + 1] & 255;
            int cells = width * height;
            // Then come one byte per cell and one flag byte per cell: a 20 × 10 level takes 2 + 2
            // × 200 = 402 bytes.
            assertEquals("level " + (level + 1), at[level + 1] - at[level], 2 + 2 * cells);
            int flags = at[level] + 2 + cells;
            // The first flag cell holds the stage in its low 7 bits: 30 for levels 1-4, 31 for
            // 5-8, 32 for 9-12 and 33 for 13.
            assertEquals("stage of level " + (level + 1), 30 + Math.min(level / 4, 3), m[flags] & 127);
            int starts = 0;
            for (int cell = 0; cell < cells; cell++) {
                // A flag of 29 marks the player's start, and each level must have exactly one.
                if ((m[flags + cell] & 127) == 29) {
                    starts++;
                }
            }
            assertEquals("start of level " + (level + 1), 1, starts);
        }
    }
}
