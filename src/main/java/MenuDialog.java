/*
 * Draws and drives a modal dialog that opens and closes with a pair of shutters sliding apart and
 * together over a shared background panel. A dialog shows one of three things: a wrapped message
 * with a two-line choice marker (mode 1), a paged scrolling message (mode 2), or a selectable list
 * of labelled values (mode 3). beginFadeIn, repeated paint calls, and then beginFadeOut or close
 * step it through states 1 to 4. Input methods only record requests in fields such as scrollDelta
 * and toggle, and paint applies them on its next call. Fonts, sprite sheets and layout are static
 * and shared by all instances, so loadResources must run before any dialog is built or painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuDialog {
    /**
     * Sheet used for the shutters, the icons, the choice marker, the scroll arrows and the list
     * rows; paint addresses its frames by fixed indices.
     */
    private static SpriteSheet frameSprites;
    /**
     * Nine-piece frame drawn around the content in modes 1 and 2: frames 1, 3, 11 and 13 are the
     * corners, 2 and 12 the top and bottom edges, 6 and 10 the left and right edges, and 5 the
     * fill.
     */
    private static SpriteSheet borderSprites;
    private static Image background;
    public static Font bigFont;
    private static Font textFont;
    /**
     * Phase of the open/close animation: -1 not started, 1 opening, 2 open, 3 closing, 4 closed;
     * only paint moves 1 to 2 and 3 to 4.
     */
    private byte state;
    /**
     * Time given to the last beginFadeIn or beginFadeOut call or phase change; the interpolation
     * in paint measures progress from it.
     */
    private long stateTime;
    private String title;
    private short titleWidth;
    /**
     * Position of the choice marker in mode 1: 0 or 1 selects the line it sits beside, and -1
     * means there is no choice (mode 2, or after close).
     */
    private byte toggle;
    private int kind;
    /**
     * 1 is a message with a choice, 2 a scrolling message and 3 a value list; the empty
     * constructor leaves it at 0, which paints no content.
     */
    private int mode;
    /**
     * Raw text for modes 1 and 2; it is wrapped into lines on the first paint and then cleared.
     */
    private String message;
    private String[] lines;
    private int scrollOffset;
    /**
     * Selected item in mode 3, kept between 0 and lines.length - 1 by paint; close sets it to -1.
     */
    private int cursor;
    /**
     * Pending scroll request set by setScrollDirection: negative is up, positive is down, 0 is
     * none. paint applies one step and resets it, so several calls between frames count as one.
     */
    private int scrollDelta;
    /**
     * Result for each list item in mode 3, read at the cursor index by getSelectedValue, so it
     * must be at least as long as the labels.
     */
    private int[] values;
    private int leftIcon;
    private int rightIcon;
    /**
     * Layout in pixels, computed once by loadResources from the background size and shared by
     * every dialog.
     */
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int listHeight;
    private static int messageHeight;
    private static int itemHeight;
    private static int upArrowX;
    private static int upArrowY;
    private static int downArrowX;
    private static int downArrowY;
    /**
     * Height of the visible band between the shutters, from 0 (shut) to fadeRange (fully open); it
     * is static, so all dialogs share one animation value.
     */
    private static int fadeOffset;
    private static int fadeRange;
    private static int fadeBase;

    /**
     * Shared setup: state starts at -1, so isOpen and isClosed are both false until beginFadeIn.
     * The title width is measured with bigFont, so loadResources must have run first or this
     * throws a NullPointerException.
     */
    private MenuDialog(int kind, String title) {
        this.state = -1;
        this.toggle = -1;
        this.mode = -1;
        this.rightIcon = -1;
        this.kind = kind;
        this.title = title != null ? title : "";
        this.titleWidth = (short)bigFont.stringWidth(this.title);
    }

    /**
     * Message dialog: with hasToggle it becomes mode 1 with the marker on the first line (toggle
     * 0), otherwise mode 2 with no choice. An empty message becomes null, so nothing is wrapped
     * and lines stays the empty array.
     */
    public MenuDialog(int kind, String title, String message, boolean hasToggle) {
        this(kind, title);
        if (hasToggle) {
            this.mode = 1;
            this.toggle = (byte)(hasToggle ? 0 : -1);
        } else {
            this.mode = 2;
        }
        this.message = message != null && message.length() == 0 ? null : message;
        this.lines = new String[0];
        this.scrollOffset = 0;
        this.scrollDelta = 0;
    }

    /**
     * List dialog: copies both arrays so later changes by the caller do not reach it, and starts
     * with the first item selected and scrolled to the top.
     */
    public MenuDialog(int kind, String title, int[] values, String[] labels) {
        this(kind, title);
        this.mode = 3;
        this.lines = null;
        this.message = null;
        this.values = new int[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
        this.lines = new String[labels.length];
        System.arraycopy(labels, 0, this.lines, 0, labels.length);
        this.scrollDelta = 0;
        this.scrollOffset = 0;
        this.cursor = 0;
    }

    /**
     * Leaves every field at its default, so mode and state are 0. paint then draws the shutters
     * and the panel but no content, and the dialog reports neither open nor closed.
     */
    public MenuDialog() {
    
    }
    
    /**
     * Advances the animation, then draws the shutters, the panel clipped to the band between them,
     * the title, the icons and the content of the current mode. Pending scroll requests and the
     * deferred wrapping of message are applied here, so paint must run each frame for requests to
     * take effect.
     */
    public final void paint(Graphics g, long time) {
        switch (this.state) {
            case 1: {
                // Opening: once the interpolated offset reaches fadeRange, the phase switches to 2
                // and the offset is pinned at fadeRange.
                fadeOffset = MathUtil.interpolate(time, stateTime, 0, fadeRange, 250);
                if (fadeOffset < fadeRange) break;
                this.state = 2;
                stateTime = time;
                fadeOffset = fadeRange;
                break;
            }
            case 3: {
                // Closing runs the same interpolation in reverse; at 0 the phase becomes 4 and
                // isClosed reports true.
                fadeOffset = MathUtil.interpolate(time, stateTime, fadeRange, 0, 250);
                if (fadeOffset > 0) break;
                fadeOffset = 0;
                this.state = 4;
                stateTime = time;
            }
        }
        // shutters above and below the visible band
        int shutterTop = 208 - fadeOffset >> 1;
        // The subtraction binds before the shift, so shutterTop is (208 - fadeOffset) / 2 and the
        // band stays centred: fadeOffset 0 gives 104, and fadeOffset 208 gives 0. The upper
        // shutter is placed one frame-31 height above shutterTop, and the lower one starts
        // fadeOffset pixels below it.
        ClipRenderer.drawTiled(g, frameSprites, 31, 0, 176, shutterTop - frameSprites.frames[31].height);
        ClipRenderer.drawTiled(g, frameSprites, 31, 0, 176, shutterTop + fadeOffset);
        // Once the dialog is closed only the shutters are drawn, and the clip is not touched
        // because it was never narrowed.
        if (this.state == 4) {
            return;
        }
        // Both the Graphics clip and ClipRenderer's own clip are narrowed to the band, so
        // everything below is cut off at the shutters; both are reset to the full 176 by 208 area
        // at the end.
        g.setClip(0, shutterTop, 176, fadeOffset);
        ClipRenderer.setClip(0, shutterTop, 176, fadeOffset);
        int panelWidth = background.getWidth();
        int panelHeight = background.getHeight();
        // The panel is centred the same way loadResources centres it when deriving the content
        // layout, so the two stay aligned.
        int panelX = 176 - panelWidth >> 1;
        int panelY = 208 - panelHeight >> 1;
        g.drawImage(background, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        int cx;
        // The title is centred horizontally using the width measured in the constructor, and
        // vertically around a point scaled from the panel height.
        if (this.title != null && this.title.length() > 0) {
            ClipRenderer.drawText(g, panelX + (panelWidth >> 1) - (this.titleWidth >> 1), panelY + MathUtil.scale(panelHeight, 7) - (bigFont.lineHeight >> 1), this.title, bigFont);
        }
        // Icons sit on the bottom row with their lower edge at y 207, inset by LevelScreen.margin
        // from the panel's edges; an index of -1 hides an icon.
        if (this.leftIcon != -1) {
            ClipRenderer.drawSprite(g, frameSprites, this.leftIcon, false, panelX + LevelScreen.margin, 207 - frameSprites.frames[this.leftIcon].height);
        }
        if (this.rightIcon != -1) {
            ClipRenderer.drawSprite(g, frameSprites, this.rightIcon, false, panelX + panelWidth - LevelScreen.margin - frameSprites.frames[this.rightIcon].width, 207 - frameSprites.frames[this.rightIcon].height);
        }
        // Draws the nine-piece frame: the edges and the fill are tiled first, then the four
        // corners are drawn on top so they cover the tile ends. Each tile call also receives the
        // rectangle (x, y, width, height) of the strip it belongs to, between the corners.
        if (this.mode == 1 || this.mode == 2) {
            SpriteSheet patch = borderSprites;
            int x = contentX;
            int y = contentY;
            // Mode 1 uses the shorter messageHeight, leaving room below the frame for the two
            // choice lines; mode 2 fills listHeight.
            int h = this.mode == 1 ? messageHeight : listHeight;
            int w = contentWidth;
            int px = x;
            int py = y;
            int startX = x + patch.frames[1].width;
            int sw = w - patch.frames[3].width - patch.frames[1].width;
            int sh = patch.frames[2].height;
            for (int tx = startX; tx <= px + w - patch.frames[3].width; tx += patch.frames[2].width) {
                ClipRenderer.drawSpriteFrame(g, patch, 2, false, tx, py, startX, py, sw, sh);
            }
            startX = x + patch.frames[6].width;
            int py2 = y + patch.frames[2].height;
            sw = w - patch.frames[10].width - patch.frames[6].width;
            sh = h - patch.frames[12].height - patch.frames[2].height;
            for (int tx = px + patch.frames[6].width; tx <= px + w - patch.frames[10].width; tx += patch.frames[5].width) {
                for (int ty = py + patch.frames[2].height; ty <= py + h - patch.frames[12].height; ty += patch.frames[5].height) {
                    ClipRenderer.drawSpriteFrame(g, patch, 5, false, tx, ty, startX, py2, sw, sh);
                }
            }
            startX = x + patch.frames[11].width;
            py2 = y + h - patch.frames[12].height;
            sw = w - patch.frames[13].width - patch.frames[11].width;
            sh = patch.frames[12].height;
            for (int tx = px + patch.frames[11].width; tx <= px + w - patch.frames[13].width; tx += patch.frames[12].width) {
                ClipRenderer.drawSpriteFrame(g, patch, 12, false, tx, py + h - patch.frames[12].height, startX, py2, sw, sh);
            }
            py2 = y + patch.frames[1].height;
            sw = patch.frames[6].width;
            sh = h - patch.frames[11].height - patch.frames[1].height;
            for (int x2 = px, y2 = py2; y2 <= py + h - patch.frames[11].height; y2 += patch.frames[6].height) {
                ClipRenderer.drawSpriteFrame(g, patch, 6, false, x2, y2, x2, py2, sw, sh);
            }
            int px2 = x + w - patch.frames[10].width;
            py2 = y + patch.frames[3].height;
            sw = patch.frames[10].width;
            sh = h - patch.frames[13].height - patch.frames[3].height;
            for (int ty = py2; ty <= py + h - patch.frames[13].height; ty += patch.frames[10].height) {
                ClipRenderer.drawSpriteFrame(g, patch, 10, false, x + w - patch.frames[10].width, ty, px2, py2, sw, sh);
            }
            ClipRenderer.drawSprite(g, patch, 1, false, x, y);
            ClipRenderer.drawSprite(g, patch, 3, false, x + w - patch.frames[3].width, y);
            ClipRenderer.drawSprite(g, patch, 11, false, x, y + h - patch.frames[11].height);
            ClipRenderer.drawSprite(g, patch, 13, false, x + w - patch.frames[13].width, y + h - patch.frames[13].height);
        }
        // Mode 1 choice: the two strings are drawn as two lines under the frame, after the marker
        // (frame 73), which sits beside the line selected by toggle.
        if (this.mode == 1) {
            String[] buttons = new String[]{Resources.getString(2), Resources.getString(4)};
            int dy = contentY + messageHeight + 3;
            // toggle 0 keeps the marker on the first line; any other value moves it down one line.
            if (this.toggle != 0) {
                dy += textFont.lineHeight;
            }
            // The block is centred using the wider of the two strings, so both lines share one
            // left edge.
            int labelWidth = textFont.stringWidth(buttons[0]);
            int noWidth = textFont.stringWidth(buttons[1]);
            if (labelWidth < noWidth) {
                labelWidth = noWidth;
            }
            int dxCheckbox = frameSprites.frames[73].width + 2 + labelWidth;
            cx = contentX + (contentWidth - dxCheckbox >> 1);
            // The compound assignment adds (lineHeight - marker height) / 2, which centres the
            // marker on its text line.
            ClipRenderer.drawSprite(g, frameSprites, 73, false, cx, dy += textFont.lineHeight - frameSprites.frames[73].height >> 1);
            ClipRenderer.drawLines(g, buttons, cx + frameSprites.frames[73].width + 2, contentY + messageHeight + 3, labelWidth, textFont.lineHeight << 1, textFont, 0, true, null);
        }
        // Wrapping waits for the first paint, and message is cleared so it happens only once; the
        // width leaves 8 pixels of padding on each side.
        if ((this.mode == 1 || this.mode == 2) && this.message != null) {
            this.lines = textFont.wrap(this.message, contentWidth - 16);
            this.message = null;
        }
        if (this.mode == 1) {
            // Centres the text block inside the frame's 8-pixel inset: with messageHeight 80 and
            // three 12-pixel lines, th is 36 and drawing starts at contentY + 8 + 14.
            int th = this.lines.length * textFont.lineHeight;
            int dy = contentY + 8 + (messageHeight - 16 - th >> 1);
            ClipRenderer.drawLines(g, this.lines, contentX + 8, dy, contentWidth - 16, th, textFont, this.scrollOffset, true, null);
        } else if (this.mode == 2) {
            // The whole text is shown if it fits; otherwise as many lines as toCells allows in
            // listHeight - 16, with arrows showing where more text lies. The arrows reflect the
            // offset before this frame's scroll step.
            int th = this.lines.length * textFont.lineHeight;
            int visibleCount = this.lines.length;
            if (th > listHeight - 16) {
                th = listHeight - 16;
                visibleCount = ClipRenderer.toCells(th, textFont);
                if (this.scrollOffset != 0) {
                    ClipRenderer.drawSprite(g, frameSprites, 62, false, upArrowX, upArrowY);
                }
                if (this.scrollOffset + visibleCount < this.lines.length) {
                    ClipRenderer.drawSprite(g, frameSprites, 65, false, downArrowX, downArrowY);
                }
            }
            // page through the text
            if (this.scrollDelta < 0) {
                // Paging up moves back a full screen and stops at 0.
                this.scrollOffset -= visibleCount;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                this.scrollDelta = 0;
            } else if (this.scrollDelta > 0) {
                // Paging down undoes the step if it would start past the last line: with 10 lines
                // and 4 visible, the offset goes 0, 4, 8 and then stays at 8.
                this.scrollOffset += visibleCount;
                if (this.scrollOffset >= this.lines.length) {
                    this.scrollOffset -= visibleCount;
                }
                this.scrollDelta = 0;
            }
            // Centres the visible block vertically within listHeight, inside the 8-pixel inset.
            int dy = contentY + 8 + (listHeight - 16 - th >> 1);
            ClipRenderer.drawLines(g, this.lines, contentX + 8, dy, contentWidth - 16, th, textFont, this.scrollOffset, true, null);
        } else if (this.mode == 3) {
            // Items are itemHeight tall with 2-pixel gaps, so n items need n * itemHeight + 2 * (n
            // - 1). When that exceeds listHeight, the number that fits is (listHeight + 2) /
            // (itemHeight + 2): with itemHeight 20 and listHeight 100 that is 102 / 22 = 4.
            int visibleHeight = this.lines.length * itemHeight + 2 * (this.lines.length - 1);
            int visible = this.lines.length;
            if (visibleHeight > listHeight) {
                visibleHeight = listHeight;
                visible = (visibleHeight + 2) / (itemHeight + 2);
                if (this.scrollOffset != 0) {
                    ClipRenderer.drawSprite(g, frameSprites, 62, false, upArrowX, upArrowY);
                }
                if (this.scrollOffset + visible < this.lines.length) {
                    ClipRenderer.drawSprite(g, frameSprites, 65, false, downArrowX, downArrowY);
                }
            }
            // move the cursor one item and keep it in view
            if (this.scrollDelta < 0) {
                // Moving up stops at the first item, and if the cursor goes above the view, it
                // becomes the top row.
                this.cursor -= 1;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                if (this.cursor < this.scrollOffset) {
                    this.scrollOffset = this.cursor;
                }
                this.scrollDelta = 0;
            } else if (this.scrollDelta > 0) {
                // Moving down stops at the last item, and if the cursor falls below the view, it
                // becomes the bottom row: cursor 4 with 4 visible from offset 0 moves the offset
                // to 1.
                this.cursor += 1;
                if (this.cursor == this.lines.length) {
                    this.cursor -= 1;
                }
                if (this.cursor >= this.scrollOffset + visible) {
                    this.scrollOffset = this.cursor - visible + 1;
                }
                this.scrollDelta = 0;
            }
            // The list is centred vertically in listHeight; the loop stops at the last item or
            // when the next row would overflow visibleHeight.
            int startY = contentY + (listHeight - visibleHeight >> 1);
            int dy = startY;
            int dyText = itemHeight - bigFont.lineHeight >> 1;
            for (int index = this.scrollOffset; index < this.lines.length && dy + itemHeight <= startY + visibleHeight; ++index) {
                // Each label is centred horizontally in its row and offset vertically by dyText.
                int dxText = contentX + (contentWidth - bigFont.stringWidth(this.lines[index]) >> 1);
                int rowX = contentX;
                int y1 = dy;
                int y2 = dy;
                // The selected row is a nine-piece frame from frames 4 to 9 and 48 to 50, built
                // like the content frame: edges and fill are tiled within their strips, and
                // corners are drawn last.
                if (index == this.cursor) {
                    int startX = rowX + frameSprites.frames[4].width;
                    int sw = contentWidth - frameSprites.frames[6].width - frameSprites.frames[4].width;
                    int sh = frameSprites.frames[5].height;
                    for (int tx = rowX + frameSprites.frames[4].width; tx <= rowX + contentWidth - frameSprites.frames[6].width; tx += frameSprites.frames[5].width) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 5, false, tx, y2, startX, y2, sw, sh);
                    }
                    startX = rowX + frameSprites.frames[7].width;
                    int py = y1 + frameSprites.frames[5].height;
                    sw = contentWidth - frameSprites.frames[9].width - frameSprites.frames[7].width;
                    sh = itemHeight - frameSprites.frames[49].height - frameSprites.frames[5].height;
                    for (int tx = rowX + frameSprites.frames[7].width; tx <= rowX + contentWidth - frameSprites.frames[9].width; tx += frameSprites.frames[8].width) {
                        for (int ty = y1 + frameSprites.frames[5].height; ty <= y1 + itemHeight - frameSprites.frames[49].height; ty += frameSprites.frames[8].height) {
                            ClipRenderer.drawSpriteFrame(g, frameSprites, 8, false, tx, ty, startX, py, sw, sh);
                        }
                    }
                    startX = rowX + frameSprites.frames[48].width;
                    py = y1 + itemHeight - frameSprites.frames[49].height;
                    sw = contentWidth - frameSprites.frames[50].width - frameSprites.frames[48].width;
                    sh = frameSprites.frames[49].height;
                    for (int tx = rowX + frameSprites.frames[48].width; tx <= rowX + contentWidth - frameSprites.frames[50].width; tx += frameSprites.frames[49].width) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 49, false, tx, y1 + itemHeight - frameSprites.frames[49].height, startX, py, sw, sh);
                    }
                    py = y1 + frameSprites.frames[4].height;
                    sw = frameSprites.frames[7].width;
                    sh = itemHeight - frameSprites.frames[48].height - frameSprites.frames[4].height;
                    for (int ty = y1 + frameSprites.frames[4].height; ty <= y1 + itemHeight - frameSprites.frames[48].height; ty += frameSprites.frames[7].height) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 7, false, rowX, ty, rowX, py, sw, sh);
                    }
                    py = y1 + frameSprites.frames[6].height;
                    sw = frameSprites.frames[9].width;
                    sh = itemHeight - frameSprites.frames[50].height - frameSprites.frames[6].height;
                    for (int ty = y1 + frameSprites.frames[6].height; ty <= y1 + itemHeight - frameSprites.frames[50].height; ty += frameSprites.frames[9].height) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 9, false, rowX + contentWidth - frameSprites.frames[9].width, ty, rowX + contentWidth - frameSprites.frames[9].width, py, sw, sh);
                    }
                    ClipRenderer.drawSprite(g, frameSprites, 4, false, rowX, y1);
                    ClipRenderer.drawSprite(g, frameSprites, 6, false, rowX + contentWidth - frameSprites.frames[6].width, y1);
                    ClipRenderer.drawSprite(g, frameSprites, 48, false, rowX, y1 + itemHeight - frameSprites.frames[48].height);
                    ClipRenderer.drawSprite(g, frameSprites, 50, false, rowX + contentWidth - frameSprites.frames[50].width, y1 + itemHeight - frameSprites.frames[50].height);
                } else {
                    // Unselected rows use frames 51 to 59 in the same layout.
                    int startX = rowX + frameSprites.frames[51].width;
                    int sw = contentWidth - frameSprites.frames[53].width - frameSprites.frames[51].width;
                    int sh = frameSprites.frames[52].height;
                    for (int tx = rowX + frameSprites.frames[51].width; tx <= rowX + contentWidth - frameSprites.frames[53].width; tx += frameSprites.frames[52].width) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 52, false, tx, y2, startX, y2, sw, sh);
                    }
                    startX = rowX + frameSprites.frames[54].width;
                    int py = y1 + frameSprites.frames[52].height;
                    sw = contentWidth - frameSprites.frames[56].width - frameSprites.frames[54].width;
                    sh = itemHeight - frameSprites.frames[58].height - frameSprites.frames[52].height;
                    for (int tx = rowX + frameSprites.frames[54].width; tx <= rowX + contentWidth - frameSprites.frames[56].width; tx += frameSprites.frames[55].width) {
                        for (int ty = y1 + frameSprites.frames[52].height; ty <= y1 + itemHeight - frameSprites.frames[58].height; ty += frameSprites.frames[55].height) {
                            ClipRenderer.drawSpriteFrame(g, frameSprites, 55, false, tx, ty, startX, py, sw, sh);
                        }
                    }
                    startX = rowX + frameSprites.frames[57].width;
                    py = y1 + itemHeight - frameSprites.frames[58].height;
                    sw = contentWidth - frameSprites.frames[59].width - frameSprites.frames[57].width;
                    sh = frameSprites.frames[58].height;
                    for (int tx = rowX + frameSprites.frames[57].width; tx <= rowX + contentWidth - frameSprites.frames[59].width; tx += frameSprites.frames[58].width) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 58, false, tx, y1 + itemHeight - frameSprites.frames[58].height, startX, py, sw, sh);
                    }
                    py = y1 + frameSprites.frames[51].height;
                    sw = frameSprites.frames[54].width;
                    sh = itemHeight - frameSprites.frames[57].height - frameSprites.frames[51].height;
                    for (int ty = y1 + frameSprites.frames[51].height; ty <= y1 + itemHeight - frameSprites.frames[57].height; ty += frameSprites.frames[54].height) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 54, false, rowX, ty, rowX, py, sw, sh);
                    }
                    py = y1 + frameSprites.frames[53].height;
                    sw = frameSprites.frames[56].width;
                    sh = itemHeight - frameSprites.frames[59].height - frameSprites.frames[53].height;
                    for (int ty = y1 + frameSprites.frames[53].height; ty <= y1 + itemHeight - frameSprites.frames[59].height; ty += frameSprites.frames[56].height) {
                        ClipRenderer.drawSpriteFrame(g, frameSprites, 56, false, rowX + contentWidth - frameSprites.frames[56].width, ty, rowX + contentWidth - frameSprites.frames[56].width, py, sw, sh);
                    }
                    ClipRenderer.drawSprite(g, frameSprites, 51, false, rowX, y1);
                    ClipRenderer.drawSprite(g, frameSprites, 53, false, rowX + contentWidth - frameSprites.frames[53].width, y1);
                    ClipRenderer.drawSprite(g, frameSprites, 57, false, rowX, y1 + itemHeight - frameSprites.frames[57].height);
                    ClipRenderer.drawSprite(g, frameSprites, 59, false, rowX + contentWidth - frameSprites.frames[59].width, y1 + itemHeight - frameSprites.frames[59].height);
                }
                // The label is drawn over the row background, and the next row starts itemHeight
                // plus the 2-pixel gap lower.
                ClipRenderer.drawText(g, dxText, y2 + dyText, this.lines[index], bigFont);
                dy += itemHeight + 2;
            }
        }
        // Restores the full-area clip for whatever draws after the dialog.
        g.setClip(0, 0, 176, 208);
        ClipRenderer.setClip(0, 0, 176, 208);
    }

    public final void resetIcons(int leftIcon, int rightIcon) {
        this.leftIcon = 69;
        this.rightIcon = -1;
    }

    /**
     * Clears the selection and the choice before fading out, so getSelectedValue and getToggle
     * both return -1 afterwards.
     */
    public final void close(long time) {
        this.cursor = -1;
        this.toggle = -1;
        this.beginFadeOut(time);
    }

    public final int getRightIcon(boolean lastPressed) {
        return this.rightIcon;
    }

    /**
     * Returns the value paired with the cursor item in mode 3, or -1 for message dialogs (values
     * is null) or after close.
     */
    public final int getSelectedValue() {
        if (this.values != null && this.cursor >= 0) {
            return this.values[this.cursor];
        }
        return -1;
    }

    public final byte getToggle() {
        return this.toggle;
    }

    /**
     * True only after paint finishes the closing animation, not as soon as beginFadeOut is called.
     */
    public final boolean isClosed() {
        return this.state == 4;
    }

    /**
     * True from the end of the opening animation until the next beginFadeOut or close.
     */
    public final boolean isOpen() {
        return this.state == 2;
    }

    /**
     * Switches the marker between the two lines and leaves -1 (no choice) alone.
     */
    public final void toggle() {
        if (this.toggle == 0) {
            this.toggle = 1;
        } else if (this.toggle == 1) {
            this.toggle = 0;
        }
    }

    /**
     * Records one step for the next paint: a page in mode 2, or one item in mode 3.
     */
    public final void setScrollDirection(boolean down) {
        this.scrollDelta = down ? 1 : -1;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void beginFadeIn(long time) {
        this.state = 1;
        this.stateTime = time;
    }

    public final void beginFadeOut(long time) {
        this.state = 3;
        this.stateTime = time;
    }

    /**
     * Loads the fonts and sheets and derives the shared layout from the background image, centred
     * in the 176 by 208 area as in paint. itemHeight is scaled from the big font's line height,
     * and every content position is scaled from the panel size, so a different background moves
     * the content with it.
     */
    public static final void loadResources() {
        bigFont = new Font("gfx_fonts2.obj", "font_big.png", false, true);
        textFont = GameCanvas.font;
        fadeBase = 0;
        fadeRange = 208;
        itemHeight = MathUtil.scale(bigFont.lineHeight, 150);
        frameSprites = Resources.loadSheet("gfx.obj", "narezka.png");
        Resources.prepareSheet(frameSprites);
        borderSprites = Resources.loadSheet("gfx.obj", "narezka2.png");
        Resources.prepareSheet(borderSprites);
        background = Resources.loadImage("back.jpg", true);
        int w = background.getWidth();
        int h = background.getHeight();
        int x = (176 - w) / 2;
        int y = (208 - h) / 2;
        contentX = x + MathUtil.scale(w, 12);
        contentY = y + MathUtil.scale(h, 18);
        contentWidth = MathUtil.scale(w, 76);
        listHeight = MathUtil.scale(h, 59);
        messageHeight = MathUtil.scale(h, 42);
        upArrowX = x + MathUtil.scale(w, 48);
        upArrowY = y + MathUtil.scale(h, 86);
        downArrowX = x + MathUtil.scale(w, 48);
        downArrowY = y + MathUtil.scale(h, 91);
    }

    /**
     * Releases what loadResources loaded; textFont is only dropped, since it is GameCanvas.font
     * and was not loaded here. Painting or building a dialog afterwards fails until loadResources
     * runs again.
     */
    public static final void releaseResources() {
        Resources.releaseSheet(bigFont.sheet);
        bigFont = null;
        textFont = null;
        Resources.releaseSheet(frameSprites);
        frameSprites = null;
        Resources.releaseSheet(borderSprites);
        borderSprites = null;
        background = null;
        Resources.releaseImage("back.jpg");
    }

    /**
     * Because the field is static, this reports the band height of whichever dialog painted last.
     */
    public static int getFadeOffset() {
        return fadeOffset;
    }

    /**
     * Linear search that returns the first index holding value, or -1.
     */
    static int indexOf(int[] table, int value) {
        for (int i = 0; i < table.length; ++i) {
            if (table[i] != value) continue;
            return i;
        }
        return -1;
    }

    static boolean contains(int[] table, int value) {
        return MenuDialog.indexOf(table, value) > -1;
    }

    /**
     * Replaces only the first occurrence of oldValue and returns its index, or -1 when nothing
     * changed.
     */
    static int replace(int[] table, int newValue, int oldValue) {
        int idx = MenuDialog.indexOf(table, oldValue);
        if (idx > -1) {
            table[idx] = newValue;
        }
        return idx;
    }

    // removes the entry at index, shifting the following entries down and padding with the empty value
    static void removeAt(int[] table, int index, int value) {
        // value also serves as the empty marker: entries between index and the first empty slot
        // move down one place, and the freed slot is refilled. With [5, 6, 7, -1, -1], index 1 and
        // -1 this gives [5, 7, -1, -1, -1]; with no empty slot, [5, 6, 7] and index 0 give [6, 7,
        // -1].
        int moved;
        int found;
        // The last index has nothing after it to shift, so it is just overwritten.
        if (index >= table.length - 1) {
            table[index] = value;
            return;
        }
        int end = (found = MenuDialog.indexOf(table, value)) < 0 ? table.length : found;
        moved = end - (index + 1);
        System.arraycopy(table, index + 1, table, index, moved);
        // After the shift, the first empty slot is searched again, and fill writes from the slot
        // freed by the move up to it.
        end = (found = MenuDialog.indexOf(table, value)) < 0 ? table.length : found;
        MenuDialog.fill(table, value, index + moved, end);
    }

    /**
     * Writes value from index from up to, but not including, until.
     */
    static void fill(int[] table, int value, int from, int until) {
        for (int i = from; i < until; ++i) {
            table[i] = value;
        }
    }

    static void fillAll(int[] table, int value) {
        MenuDialog.fill(table, value, 0, table.length);
    }

    /**
     * Returns a copy one slot longer whose new last slot holds 0, Java's default.
     */
    public static int[] grow(int[] oldTable) {
        int[] table = new int[oldTable.length + 1];
        System.arraycopy(oldTable, 0, table, 0, oldTable.length);
        return table;
    }

    /**
     * Edges are inclusive, so a box of width w accepts x2 from x to x + w, which is w + 1
     * positions.
     */
    static boolean isInside(int x, int y, int w, int h, int x2, int y2) {
        if (x2 >= x && x2 <= x + w && y2 >= y && y2 <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * The upper bound is applied first, so when min exceeds max the result is min.
     */
    static int clamp(int n, int min, int max) {
        int res = n;
        if (n > max) {
            res = max;
        }
        if (res < min) {
            res = min;
        }
        return res;
    }

    /**
     * Reads two bytes as a big-endian value, masking each to 0..255 first: bytes 1 and 2 give 258,
     * and bytes 255 and 255 give -1 after the short cast.
     */
    static short read2(byte[] b, int offset) {
        short result = 0;
        for (int i = 0; i < 2; ++i) {
            result = (short)(result + ((255 & b[i + offset]) << ((2 - 1 - i) * 8)));
        }
        return result;
    }

    // replaces the first marker ('$') in source with the replacement text
    static String replaceMarker(String source, char marker, String replacement) {
        // The marker character itself is dropped and replacement is put in its place; a source
        // without the marker is returned as is.
        int i;
        if ((i = source.indexOf(marker)) >= 0) {
            source = new StringBuffer().append(source.substring(0, i)).append(replacement).append(source.substring(i + 1, source.length())).toString();
        }
        return source;
    }
}
