/*
 * Measures text drawn from a bitmap font and breaks it into lines that fit a pixel width. Every
 * constructor ends in the seven-argument one, which reads the sheet through Resources, finds the
 * widest frame and takes the height from the size glyph. Widths sum per-character advances, and
 * wrap uses stringWidth to test each growing line.
 */
import java.util.Vector;

// A bitmap font: the glyph of character c is frame c - 32 of its sheet.
final class Font {
    SpriteSheet sheet;
    // height of the size glyph, and the step from one line to the next
    int height;
    int lineHeight;
    // the glyph whose advance a space and any character without a glyph take
    int spaceWidth;
    private int charSpacing;
    /**
     * Widest non-null frame, found once in the constructor; in monospace mode it is the advance of
     * every glyph.
     */
    private int widest;
    private boolean monospace;

    Font(String pack, String image) {
        this(pack, image, false, true);
    }

    Font(String pack, String image, boolean monospace, boolean keep) {
        // Defaults: height from 'A', no extra line spacing, one pixel between glyphs.
        this(pack, image, 'A', 0, 1, monospace, keep);
    }

    Font(String pack, String image, char sizeChar, int lineSpacing, int charSpacing, boolean monospace, boolean keep) {
        sheet = Resources.loadSheet(pack, image);
        // Only a kept font registers as a user of the sheet's image, loading that image if it is
        // not already loaded.
        if (keep) {
            Resources.prepareSheet(sheet);
        }
        this.charSpacing = charSpacing;
        this.monospace = monospace;
        for (int i = 0; i < sheet.frames.length; i++) {
            if (sheet.frames[i] != null && sheet.frames[i].width > widest) {
                widest = sheet.frames[i].width;
            }
        }
        spaceWidth = charToIndex(sizeChar, this);
        height = sheet.frames[spaceWidth].height;
        lineHeight = height + lineSpacing;
    }

    static int charToIndex(char ch, Font font) {
        // Example: 'A' (65) gives frame 33; characters below space, past the sheet or with a null
        // frame give -1.
        int index = ch - 32;
        return index >= 0 && index < font.sheet.frames.length && font.sheet.frames[index] != null ? index : -1;
    }

    static int glyphAdvance(int glyph, Font font, boolean withSpacing) {
        return (font.monospace ? font.widest : font.sheet.frames[glyph].width) + (withSpacing ? font.charSpacing : 0);
    }

    static int charWidth(char ch, Font font, boolean withSpacing) {
        int glyph = charToIndex(ch, font);
        // Characters that charToIndex rejects measure as wide as the size glyph.
        return glyphAdvance(glyph < 0 ? font.spaceWidth : glyph, font, withSpacing);
    }

    int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // Spacing is added after every character, including the last.
            width += charWidth(s.charAt(i), this, true);
        }
        return width;
    }

    // the text broken into lines no wider than width, at spaces and line breaks
    String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets a trailing line break yield a final empty line; empty text yields one empty
        // line.
        while (start <= text.length()) {
            int brk = text.indexOf('\n', start);
            String paragraph = text.substring(start, brk < 0 ? text.length() : brk);
            String line = "";
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                String longer = line.length() == 0 ? word : line + " " + word;
                // A word wider than width still gets a line of its own, unbroken, because a line
                // is only pushed when it already holds text.
                if (line.length() > 0 && stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                // Consecutive spaces yield empty words, which keep the extra spaces in the line.
                from = space < 0 ? paragraph.length() : space + 1;
            }
            lines.addElement(line);
            if (brk < 0) {
                break;
            }
            start = brk + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
