import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// ClipRenderer draws every sprite and text of the game: lines, scrolling labels and mirrored sprites.
// The drawing is done at y 100, inside the band the main menu, painted meanwhile, clips ClipRenderer to.
public class ClipRendererTest {
    /**
     * Also the mask that drops alpha from getRGB.
     */
    private static final int WHITE = 0xffffff;
    private Image target;
    private Graphics g;

    @Before
    public void blank() {
        Phone.start();
        target = Image.createImage(180, 120);
        g = target.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 180, 120);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as RGB.
        return rgb[0] & WHITE;
    }

    // the first column from the left with anything drawn in it
    private int firstInk() {
        for (int x = 0; x < 180; x++) {
            for (int y = 0; y < 120; y++) {
                if (pixel(x, y) != WHITE) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void linesStartAtTheLeftUnlessCentered() {
        Font font = GameCanvas.font;
        String[] lines = {"AB"};
        ClipRenderer.drawLines(g, lines, 10, 100, 150, 20, font, 0, true, null);
        // + binds before >>: 10 + half of what the text leaves of 150. A text 20 wide starts at 10
        // + 65 = 75.
        assertEquals(10 + (150 - font.stringWidth("AB") >> 1), firstInk());
        blank();
        ClipRenderer.drawLines(g, lines, 10, 100, 150, 20, font, 0, false, null);
        assertEquals(10, firstInk());
    }

    @Test
    public void aLabelScrollsOnAtItsSpeed() {
        // 40 pixels a second from the box's right edge: 120 pixels in after 3 s
        ClipRenderer.drawTextCentered(g, "A", GameCanvas.font, 0, 100, 150, 20, 3000, 40);
        // 150 - 40 × 3 = 30.
        assertEquals(30, firstInk());
    }

    @Test
    public void aMirroredSpriteShowsItsColumnsRightToLeftInsideTheClip() {
        // a 4 x 1 frame of four colours
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0x000000};
        Image image = Image.createImage(4, 1);
        Graphics ig = image.getGraphics();
        for (int i = 0; i < 4; i++) {
            ig.setColor(colours[i]);
            ig.fillRect(i, 0, 1, 1);
        }
        SpriteSheet sheet = new SpriteSheet(new Area[] {new Area(0, 0, 4, 1)}, null, null);
        sheet.image = image;
        // The frame is drawn at (0, 100), within a clip 100 deep at y 0.
        ClipRenderer.drawSpriteFrame(g, sheet, 0, true, 0, 100, 0, 100, 4, 1);
        for (int i = 0; i < 4; i++) {
            // Mirrored: column i shows colour 3 - i.
            assertEquals(colours[3 - i], pixel(i, 100));
        }
        // half of it beyond the clip's right edge: only the half inside is drawn
        ClipRenderer.drawSpriteFrame(g, sheet, 0, true, 100, 105, 0, 0, 102, 120);
        assertEquals(colours[3], pixel(100, 105));
        assertEquals(colours[2], pixel(101, 105));
        assertEquals(WHITE, pixel(102, 105));
        assertEquals(WHITE, pixel(103, 105));
    }
}
