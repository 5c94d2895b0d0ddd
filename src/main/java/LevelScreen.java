/*
 * Runs a clothing shop screen built on the slots table, where each row holds a cloth's id,
 * required level, status, price and kind. The key handlers startSlide and confirmAction only
 * record a direction or a pending action, and the next paint call applies it before drawing.
 * Status moves from 0 to 1 when the level reaches the row's requirement, from 1 to 2 when bought,
 * and from 2 to 3 when worn. Wearing a cloth moves the previously worn row of the same kind back
 * to 2 and rewrites entries of gfxSheet's frame array. initSlots must run first to fill the table
 * and snapshot the default frames; loadForStep then loads assets in numbered steps, and
 * releaseAssets drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {

    // Public state
    public static int level;
    /**
     * Each of the 18 rows holds 9 ints. The columns read in this class are 0 id, 1 required level,
     * 2 status 0–3, 3 price, 4 kind, and 8, which is added to string 80 to pick the description;
     * initSlots fills them.
     */
    public static int[][] slots = new int[18][9];

    // Tab selection indices into slots[]. visibleSlots maps the visible index → slots index.
    private static int[] visibleSlots = new int[0];
    /**
     * Set by startSlide; paint passes gameTime minus this value to the description text, so its
     * time base restarts on every slide.
     */
    private static long slideStartTime;
    /**
     * Four strings indexed directly by status 0–3, loaded in step 10 and cleared by releaseAssets.
     */
    private static String[] statusLabels;

    // Resources
    private static SpriteSheet uiSheet;
    private static SpriteSheet boardSheet;
    /**
     * Sheet whose frames array the wear step rewrites in place; loaded in step 5, and also briefly
     * inside initSlots to take the snapshot.
     */
    private static SpriteSheet gfxSheet;
    private static SpriteSheet clothSheet;
    private static Image background;

    // Dialog state
    private static byte state = 1;
    private static String title;

    // Background + layout coordinates
    private static int originX;
    private static int originY;
    /**
     * Horizontal inset of the two bottom corner icons, computed in step 70 from the background
     * width.
     */
    public static int margin;
    private static int titleX;
    private static int titleY;
    private static int titleWidth;

    private static int boardWidth;
    private static int boardHeight;
    private static int boardX;
    private static int boardY;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    // Currently-highlighted tab (index within visibleSlots)
    private static int selected;

    /**
     * Width of each of the two top badges; paint centres both side by side with a 1 px gap between
     * them.
     */
    private static int countWidth;
    private static int labelY;

    // Description scroll area
    private static int effectX;
    private static int effectY;
    private static int effectWidth;

    /**
     * Inset from the board's right edge used to place the right-hand arrow.
     */
    private static int rightMargin;
    private static int pageY;
    /**
     * y passed to drawAnimation for the model, derived from panelY and panelHeight in step 70.
     */
    private static int animY;

    // Outstanding actions queued by key handling (decoded in paint loop)
    private static int slideDirection;   // <0 = slide left, >0 = slide right
    private static int pendingAction;    // 1 = confirm the selected cloth

    /**
     * uiSheet frame drawn at the bottom-right corner, hidden while a message is shown.
     */
    private static int rightKeyIconId = 66;
    /**
     * uiSheet frame drawn at the bottom-left corner, only when the selected row is buyable or
     * owned, the two statuses where confirming changes something.
     */
    private static int leftKeyIconId = 69;

    // Player resources
    public static int coins;
    /**
     * Non-null while a message overlay is up; it blocks slides, and the next confirm dismisses it
     * instead of acting.
     */
    private static String message;

    // Frame indices in the gfx_anm.obj sheet that a worn cloth replaces.
    private static final int[] firstRowFrames = new int[]{2, 4, 14, 46, 56, 69};
    /**
     * A cloth's replacement frames sit at these indices plus its frame offset. Kind 0 rewrites the
     * six-entry list and kind 1 rewrites this 36-entry list; for example cloth 14 (kind 1, offset
     * 400) copies frame 405 into 5 and frame 489 into 89.
     */
    private static final int[] secondRowFrames = new int[]{5, 6, 7, 8, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 47, 48, 49, 59, 61, 72, 73, 74, 75, 78, 79, 80, 81, 86, 87,
            88, 89};
    // Snapshot of default frame regions (used to "take off" a cloth)
    private static Area[] defaultFrames;

    private LevelScreen() {
    }

    /**
     * Applies queued input first, then draws back to front: background, title, corner icons, board
     * frame, panel, badges, arrows, description, status label, cloth icon, page counter, animation
     * and finally the message. It dereferences uiSheet, boardSheet, clothSheet, background and
     * statusLabels without null checks, so loadForStep steps 5, 10, 25 and 70 must have run.
     */
    public static final void paint(Graphics g, long gameTime) {
        if (state != 1) {
            return;
        }

        // Resolve any scrolling state machine before drawing
        if (slideDirection < 0) {
            // Slides clamp instead of wrapping: at index 0 a left slide leaves selected at 0.
            // slideDirection is reset either way, so several presses between two paints move only
            // one step.
            if (selected - 1 >= 0) {
                selected--;
            }
            slideDirection = 0;
        } else if (slideDirection > 0) {
            if (selected + 1 < visibleSlots.length) {
                selected++;
            }
            slideDirection = 0;
        }
        // Status 2 (owned) wears the cloth and status 1 buys it; for statuses 0 and 3 nothing
        // matches, but the action is still cleared below.
        if (pendingAction != 0) {
            // Either unlock(2) or choose(3), depending on current status
            switch (slots[visibleSlots[selected]][2]) {
                case 2: {
                    // Take off the worn cloth of the same kind
                    int kind = slots[visibleSlots[selected]][4];
                    // Demotes the first row of the same kind that has status 3 back to 2, so at
                    // most one cloth per kind stays worn. The selected row has status 2 here, so
                    // it is never the one demoted.
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i][4] == kind && slots[i][2] == 3) {
                            slots[i][2] = 2;
                            break;
                        }
                    }
                    slots[visibleSlots[selected]][2] = 3;
                    // Change cloth sprite regions
                    int clothId = currentId();
                    // Finds the same row as visibleSlots[selected] again, this time by its id.
                    int clothIndex = indexOfId(clothId);
                    // Offset of the cloth's frames within the sheet
                    int frameOffset;
                    // Maps the cloth id to where its replacement frames start in gfxSheet; ids
                    // outside 1–18 get -1.
                    switch (clothId) {
                        case 1:
                            frameOffset = 400;
                            break;
                        case 2:
                            frameOffset = 700;
                            break;
                        case 3:
                            frameOffset = 600;
                            break;
                        case 4:
                            frameOffset = 500;
                            break;
                        case 5:
                            frameOffset = 200;
                            break;
                        case 6:
                            frameOffset = 300;
                            break;
                        case 7:
                            frameOffset = 800;
                            break;
                        case 8:
                            frameOffset = 900;
                            break;
                        case 9:
                            frameOffset = 0;
                            break;
                        case 10:
                            frameOffset = 300;
                            break;
                        case 11:
                            frameOffset = 500;
                            break;
                        case 12:
                            frameOffset = 0;
                            break;
                        case 13:
                            frameOffset = 200;
                            break;
                        case 14:
                            frameOffset = 400;
                            break;
                        case 15:
                            frameOffset = 700;
                            break;
                        case 16:
                            frameOffset = 100;
                            break;
                        case 17:
                            frameOffset = 600;
                            break;
                        case 18:
                            frameOffset = 100;
                            break;
                        default:
                            frameOffset = -1;
                            break;
                    }
                    // Kind decides which index list is rewritten. Each entry becomes a reference
                    // to the frame frameOffset further on; for example cloth 5 (kind 0, offset
                    // 200) copies frame 202 into 2 and frame 269 into 69. After that the originals
                    // survive only in defaultFrames.
                    if (slots[clothIndex][4] == 0) {
                        // Kind 0 clothes replace the first frame group; cloth 9 restores the defaults
                        if (clothId == 9) {
                            for (int i = 0; i < firstRowFrames.length; i++) {
                                gfxSheet.frames[firstRowFrames[i]] = defaultFrames[i];
                            }
                        } else {
                            for (int i = 0; i < firstRowFrames.length; i++) {
                                gfxSheet.frames[firstRowFrames[i]] = gfxSheet.frames[firstRowFrames[i] + frameOffset];
                            }
                        }
                    } else if (clothId == 12) {
                        // Cloth 12 restores the default second frame group
                        int offset = firstRowFrames.length;
                        // The second-group snapshots start after the six first-group ones in
                        // defaultFrames.
                        for (int i = 0; i < secondRowFrames.length; i++) {
                            gfxSheet.frames[secondRowFrames[i]] = defaultFrames[offset + i];
                        }
                    } else {
                        // Any other cloth that is not kind 0 lands here; for example cloth 3
                        // (offset 600) copies frame 605 into 5 and frame 689 into 89.
                        for (int i = 0; i < secondRowFrames.length; i++) {
                            gfxSheet.frames[secondRowFrames[i]] = gfxSheet.frames[secondRowFrames[i] + frameOffset];
                        }
                    }
                    break;
                }
                case 1:
                    // Buy: spend the cost if there are enough coins
                    if (slots[visibleSlots[selected]][3] > coins) {
                        message = Resources.getString(48);
                    } else {
                        coins -= slots[visibleSlots[selected]][3];
                        slots[visibleSlots[selected]][2] = 2;
                    }
                    break;
            }
            // Cleared after every case, so one confirm press acts at most once.
            pendingAction = 0;
        }

        // Status of the selected cloth
        int status = slots[visibleSlots[selected]][2];
        int panelW = background.getWidth();
        int panelH = background.getHeight();
        g.drawImage(background, originX, originY, Graphics.TOP | Graphics.LEFT);

        ClipRenderer.drawText(g, titleX, titleY, title, MenuDialog.bigFont);

        // Bottom corner icons
        if (message == null) {
            ClipRenderer.drawSprite(g, uiSheet, rightKeyIconId, false,
                    originX + panelW - margin - uiSheet.frames[rightKeyIconId].width,
                    originY + panelH - 1 - uiSheet.frames[rightKeyIconId].height);
        }
        if (status == 1 || status == 2) {
            ClipRenderer.drawSprite(g, uiSheet, leftKeyIconId, false,
                    originX + margin,
                    originY + panelH - 1 - uiSheet.frames[leftKeyIconId].height);
        }

        // The board frame uses boardSheet pieces and is drawn before the panel, so the panel lies
        // on top of it.
        drawFrameBorder(g, boardSheet, boardX, boardY, boardWidth, boardHeight);

        // Panel background using 9-slice tiling
        int sliceTop = panelY;
        int sliceH = panelHeight;
        int sliceW = panelWidth;
        int sliceLeft = panelX;
        int sw;
        int sh;
        int dx;
        int dy;
        int dw;
        int dh;
        int dstTx;
        int dstTy;
        // The panel is drawn from uiSheet pieces: corners 4, 6, 48 and 50, top edge 5, bottom edge
        // 49, sides 7 and 9, and fill 8. This top edge tiles frame 5 from the end of corner 4 to
        // the start of corner 6, passing that span as the last four arguments; a tile starting
        // exactly at the bound is still drawn, because the test is <=.
        for (dx = sliceLeft + uiSheet.frames[4].width,
                     dstTx = sliceLeft + uiSheet.frames[4].width,
                     sw = sliceW - uiSheet.frames[6].width - uiSheet.frames[4].width,
                     sh = uiSheet.frames[5].height; dx <= sliceLeft + sliceW - uiSheet.frames[6].width; dx += uiSheet.frames[5].width) {
            ClipRenderer.drawSpriteFrame(g, uiSheet, 5, false, dx, sliceTop, dstTx, sliceTop, sw, sh);
        }
        for (dx = sliceLeft + uiSheet.frames[7].width, dstTx = sliceLeft + uiSheet.frames[7].width,
                     dy = sliceTop + uiSheet.frames[5].height,
                     dstTy = sliceTop + uiSheet.frames[5].height,
                     sw = sliceW - uiSheet.frames[9].width - uiSheet.frames[7].width,
                     sh = sliceH - uiSheet.frames[49].height - uiSheet.frames[5].height;
             dx <= sliceLeft + sliceW - uiSheet.frames[9].width;
             dx += uiSheet.frames[8].width) {
            // The centre fill tiles frame 8 over the area between the top strip (frame 5 height)
            // and the bottom strip (frame 49 height), column by column.
            for (dy = sliceTop + uiSheet.frames[5].height; dy <= sliceTop + sliceH - uiSheet.frames[49].height; dy += uiSheet.frames[8].height) {
                ClipRenderer.drawSpriteFrame(g, uiSheet, 8, false, dx, dy, dstTx, dstTy, sw, sh);
            }
        }
        for (dx = sliceLeft + uiSheet.frames[48].width,
                     dstTx = sliceLeft + uiSheet.frames[48].width,
                     dstTy = sliceTop + sliceH - uiSheet.frames[49].height,
                     sw = sliceW - uiSheet.frames[50].width - uiSheet.frames[48].width,
                     sh = uiSheet.frames[49].height;
             dx <= sliceLeft + sliceW - uiSheet.frames[50].width;
             dx += uiSheet.frames[49].width) {
            // The bottom edge tiles frame 49 between corners 48 and 50, along the panel's bottom
            // line.
            ClipRenderer.drawSpriteFrame(g, uiSheet, 49, false, dx, sliceTop + sliceH - uiSheet.frames[49].height,
                    dstTx, dstTy, sw, sh);
        }
        for (dy = sliceTop + uiSheet.frames[4].height, sw = uiSheet.frames[7].width,
                     dstTy = sliceTop + uiSheet.frames[4].height,
                     sh = sliceH - uiSheet.frames[48].height - uiSheet.frames[4].height;
             dy <= sliceTop + sliceH - uiSheet.frames[48].height;
             dy += uiSheet.frames[7].height) {
            // The left side tiles frame 7 between corners 4 and 48.
            ClipRenderer.drawSpriteFrame(g, uiSheet, 7, false, sliceLeft, dy, sliceLeft, dstTy, sw, sh);
        }
        for (dy = sliceTop + uiSheet.frames[6].height,
                     dstTx = sliceLeft + sliceW - uiSheet.frames[9].width,
                     dstTy = sliceTop + uiSheet.frames[6].height,
                     dw = uiSheet.frames[9].width,
                     dh = sliceH - uiSheet.frames[50].height - uiSheet.frames[6].height;
             dy <= sliceTop + sliceH - uiSheet.frames[50].height;
             dy += uiSheet.frames[9].height) {
            // The right side tiles frame 9, aligned to the panel's right edge.
            ClipRenderer.drawSpriteFrame(g, uiSheet, 9, false, sliceLeft + sliceW - uiSheet.frames[9].width, dy,
                    dstTx, dstTy, dw, dh);
        }
        // Corners are drawn after the edges so they sit over the ends of the tiles.
        ClipRenderer.drawSprite(g, uiSheet, 4, false, sliceLeft, sliceTop);
        ClipRenderer.drawSprite(g, uiSheet, 6, false, sliceLeft + sliceW - uiSheet.frames[6].width, sliceTop);
        ClipRenderer.drawSprite(g, uiSheet, 48, false, sliceLeft, sliceTop + sliceH - uiSheet.frames[48].height);
        ClipRenderer.drawSprite(g, uiSheet, 50, false, sliceLeft + sliceW - uiSheet.frames[50].width,
                sliceTop + sliceH - uiSheet.frames[50].height);

        // Two top tab badges: owned coins + price (cloth)
        int tabStartX = originX + (panelW - countWidth - countWidth - 1 >> 1);
        // drawTopBorder draws a strip whose bottom is boardY and returns its top, which serves as
        // the y for both badges.
        int tabY = drawTopBorder(g, tabStartX, boardY, countWidth);
        int tabIconIdx = 61;
        ClipRenderer.drawSprite(g, uiSheet, tabIconIdx, false, tabStartX + 4,
                tabY + (uiSheet.frames[46].height - uiSheet.frames[tabIconIdx].height >> 1) + 1);
        // The coin total sits right of icon 61 with 5 px of padding, centred vertically on frame
        // 47's height.
        ClipRenderer.drawText(g, (tabStartX + uiSheet.frames[tabIconIdx].width) + 4 + 1, tabY + (uiSheet.frames[47].height - GameCanvas.font.height >> 1), Integer.toString(coins), GameCanvas.font);
        int tabPriceX = tabStartX + 1 + countWidth;
        // The second badge starts 1 px after the first; its return value is ignored because it
        // equals tabY.
        drawTopBorder(g, tabPriceX, boardY, countWidth);
        tabIconIdx = 60;
        ClipRenderer.drawSprite(g, uiSheet, tabIconIdx, false, tabPriceX + 4,
                tabY + (uiSheet.frames[47].height - uiSheet.frames[tabIconIdx].height >> 1) + 1);
        // Shows the selected row's price even when that row is already owned or worn.
        ClipRenderer.drawText(g, tabPriceX + uiSheet.frames[tabIconIdx].width + 4 + 1, tabY + (uiSheet.frames[47].height - GameCanvas.font.height >> 1), Integer.toString(slots[visibleSlots[selected]][3]), GameCanvas.font);

        // Vertical middle of the board; the arrows and the cloth icon are centred on it.
        int scrollY = boardY + (boardHeight >> 1);
        // At the first position the mirrored arrow uses frame 73 instead of 148; the last position
        // gets the same swap on the other arrow.
        if (selected == 0) {
            ClipRenderer.drawSprite(g, uiSheet, 73, true, sliceLeft + sliceW + 2, scrollY - (uiSheet.frames[73].height >> 1));
        } else {
            ClipRenderer.drawSprite(g, uiSheet, 148, true, sliceLeft + sliceW + 2, scrollY - (uiSheet.frames[148].height >> 1));
        }

        // The right-hand arrow is aligned to the board's right edge minus rightMargin.
        int scrollEndX = boardX + boardWidth - rightMargin;
        if (selected == visibleSlots.length - 1) {
            ClipRenderer.drawSprite(g, uiSheet, 73, false, scrollEndX - uiSheet.frames[73].width, scrollY - (uiSheet.frames[73].height >> 1));
        } else {
            ClipRenderer.drawSprite(g, uiSheet, 148, false, scrollEndX - uiSheet.frames[148].width, scrollY - (uiSheet.frames[148].height >> 1));
        }

        // Scrolling description for the selected cloth
        if (status != 0) {
            // Skipped for status 0. The text id is 80 plus column 8, so row 4 (column 8 = 3) uses
            // string 83, and the elapsed time since the last slide restarts its animation after
            // each slide.
            ClipRenderer.drawTextCentered(g, Resources.getString(80 + slots[visibleSlots[selected]][8]),
                    GameCanvas.font, effectX, effectY, effectWidth, GameCanvas.font.height, (int) (gameTime - slideStartTime), 40);
        }

        // Status label, centered horizontally
        ClipRenderer.drawText(g, originX + (panelW >> 1) - (GameCanvas.font.stringWidth(statusLabels[status]) >> 1), labelY, statusLabels[status], GameCanvas.font);

        // Cloth icon between the panel and the board's right edge
        int indicatorId = -1;
        // Each id from 1 to 18 selects the clothSheet frame with the same number; any other id
        // leaves -1.
        switch (currentId()) {
            case 1:
                indicatorId = 1;
                break;
            case 2:
                indicatorId = 2;
                break;
            case 3:
                indicatorId = 3;
                break;
            case 4:
                indicatorId = 4;
                break;
            case 5:
                indicatorId = 5;
                break;
            case 6:
                indicatorId = 6;
                break;
            case 7:
                indicatorId = 7;
                break;
            case 8:
                indicatorId = 8;
                break;
            case 9:
                indicatorId = 9;
                break;
            case 10:
                indicatorId = 10;
                break;
            case 11:
                indicatorId = 11;
                break;
            case 12:
                indicatorId = 12;
                break;
            case 13:
                indicatorId = 13;
                break;
            case 14:
                indicatorId = 14;
                break;
            case 15:
                indicatorId = 15;
                break;
            case 16:
                indicatorId = 16;
                break;
            case 17:
                indicatorId = 17;
                break;
            case 18:
                indicatorId = 18;
                break;
        }
        // The icon's x is the middle of the gap between the panel's right edge and the board's
        // right edge.
        int gapWidth = boardX + boardWidth - panelX - panelWidth;
        int indicatorX = (gapWidth >> 1) + (panelX + panelWidth);
        ClipRenderer.drawSprite(g, clothSheet, indicatorId, false, indicatorX - (clothSheet.frames[indicatorId].width >> 1), scrollY - (clothSheet.frames[indicatorId].height >> 1));

        // "n / N" page indicator
        ClipRenderer.drawText(g, indicatorX, pageY, "/", GameCanvas.font);
        // The current number ends with a space and is right-aligned to the slash, and the total
        // begins with a space after it. The third of 13 items reads "3 / 13".
        String currentPage = new StringBuffer().append(selected + 1).append(" ").toString();
        String totalPage = new StringBuffer().append(" ").append(visibleSlots.length).toString();
        ClipRenderer.drawText(g, indicatorX - GameCanvas.font.stringWidth(currentPage), pageY, currentPage, GameCanvas.font);
        ClipRenderer.drawText(g, indicatorX + GameCanvas.font.stringWidth("/"), pageY, totalPage, GameCanvas.font);

        // Animated model centered in the panel
        int animCenterX = panelX + (panelWidth >> 1);
        Animation anim;
        // Looked up by file and sprite name on every frame; if the lookup returns null, the model
        // is simply not drawn.
        if ((anim = Animation.find("nyanya.anm3", StageController.spriteNames[9])) != null) {
            Animation.drawAnimation(g, anim, false, animCenterX, animY, gameTime, -1L, true, false);
        }

        // Message overlay last
        if (message != null) {
            // Drawn last so it lies over everything else on the screen.
            GameCanvas.drawMessage(g, message);
        }
    }

    // Increase the player's coin total
    public static final void addCoins(int amount) {
        // No bound or overflow check is applied; a negative amount lowers the total.
        coins += amount;
    }

    // Find slots[] row whose skin id matches; returns -1 if absent
    public static final int indexOfId(int id) {
        // Linear scan of all 18 rows that returns the first row with a matching id.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    private static final int currentId() {
        // Requires visibleSlots to be non-empty and selected to be within its range; otherwise the
        // array access throws.
        return slots[visibleSlots[selected]][0];
    }

    // Returns the slots index currently equipped (kind==0, status==3), -1 if none
    public static final int findWornOfKindZero() {
        // The wear step in paint keeps at most one status-3 row per kind, so the first match is
        // the only one.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][4] == 0 && slots[i][2] == 3) {
                return i;
            }
        }
        return -1;
    }

    // Returns the slots index currently equipped (kind==1, status==3), -1 if none
    public static final int findWornOfKindOne() {
        // Same scan as the kind 0 version, for kind 1; initSlots makes id 12 the first holder.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][4] == 1 && slots[i][2] == 3) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a single strip whose bottom edge is y, using left cap 47, tiles 46 and right cap 17.
     * It returns the strip's top so callers can place content inside it.
     */
    private static final int drawTopBorder(Graphics g, int x, int y, int width) {
        int top = y - uiSheet.frames[46].height;
        int dx = x + uiSheet.frames[47].width;
        int dh = uiSheet.frames[46].height;
        int dw = width - uiSheet.frames[17].width - uiSheet.frames[47].width;
        // Tiles start after cap 47 and stop once they pass the start of cap 17; the caps are drawn
        // afterwards, over the tile ends.
        for (int px = x + uiSheet.frames[47].width; px <= x + width - uiSheet.frames[17].width; px += uiSheet.frames[46].width) {
            ClipRenderer.drawSpriteFrame(g, uiSheet, 46, false, px, top, dx, top, dw, dh);
        }
        ClipRenderer.drawSprite(g, uiSheet, 47, false, x, top);
        ClipRenderer.drawSprite(g, uiSheet, 17, false, x + width - uiSheet.frames[17].width, top);
        return top;
    }

    // 9-slice border drawing the popup frame described by sheet's frames[1..13]
    public static final void drawFrameBorder(Graphics g, SpriteSheet sheet, int x, int y, int width, int height) {
        // The width of corner 1 sets where the top strip starts, and innerW is the span up to
        // corner 3, passed with every top tile. With x 10, width 100 and both corners 8 wide,
        // tiles begin at 18 and the span is 84.
        int innerX = x + sheet.frames[1].width;
        int innerW = width - sheet.frames[3].width - sheet.frames[1].width;
        int innerH = sheet.frames[2].height;

        // Top edge tiles
        for (int col = x + sheet.frames[1].width;
             col <= x + width - sheet.frames[3].width; col += sheet.frames[2].width) {
            ClipRenderer.drawSpriteFrame(g, sheet, 2, false, col, y, innerX, y, innerW, innerH);
        }

        // Center fill tiles
        int fillStep = sheet.frames[5].width;
        // The fill's column range comes from side pieces 6 and 10, and its row range from top
        // strip 2 and bottom strip 12.
        int fillCol = x + sheet.frames[6].width;
        int fillDstX = x + sheet.frames[6].width;
        int fillDstY = y + sheet.frames[2].height;
        int fillDstW = width - sheet.frames[10].width - sheet.frames[6].width;
        int fillDstH = height - sheet.frames[12].height - sheet.frames[2].height;
        for (; fillCol <= x + width - sheet.frames[10].width; fillCol += fillStep) {
            for (int row = y + sheet.frames[2].height; row <= y + height - sheet.frames[12].height; row += sheet.frames[5].height) {
                ClipRenderer.drawSpriteFrame(g, sheet, 5, false, fillCol, row, fillDstX, fillDstY, fillDstW, fillDstH);
            }
        }

        // Bottom edge tiles
        int bottomStep = sheet.frames[12].width;
        // The bottom strip tiles frame 12 from the end of corner 11 to the start of corner 13.
        int bottomCol = x + sheet.frames[11].width;
        int bottomDstX = x + sheet.frames[11].width;
        int bottomDstY = y + height - sheet.frames[12].height;
        int bottomDstW = width - sheet.frames[13].width - sheet.frames[11].width;
        int bottomDstH = sheet.frames[12].height;
        for (; bottomCol <= x + width - sheet.frames[13].width; bottomCol += bottomStep) {
            ClipRenderer.drawSpriteFrame(g, sheet, 12, false, bottomCol, y + height - sheet.frames[12].height, bottomDstX, bottomDstY, bottomDstW, bottomDstH);
        }

        // Left edge tiles
        int leftRow = y + sheet.frames[1].height;
        // The left side tiles frame 6 from below corner 1 down to corner 11.
        int leftDstY = y + sheet.frames[1].height;
        int leftDstW = sheet.frames[6].width;
        int leftDstH = height - sheet.frames[11].height - sheet.frames[1].height;
        for (; leftRow <= y + height - sheet.frames[11].height; leftRow += sheet.frames[6].height) {
            ClipRenderer.drawSpriteFrame(g, sheet, 6, false, x, leftRow, x, leftDstY, leftDstW, leftDstH);
        }

        // Right edge tiles
        int rightEdgeX = x + width - sheet.frames[10].width;
        // The right side tiles frame 10 from below corner 3 down to corner 13.
        int rightEdgeY = y + sheet.frames[3].height;
        int rightEdgeW = sheet.frames[10].width;
        int rightEdgeH = height - sheet.frames[13].height - sheet.frames[3].height;
        for (int row = y + sheet.frames[3].height; row <= y + height - sheet.frames[13].height; row += sheet.frames[10].height) {
            ClipRenderer.drawSpriteFrame(g, sheet, 10, false, x + width - sheet.frames[10].width, row, rightEdgeX, rightEdgeY, rightEdgeW, rightEdgeH);
        }

        // Four corner pieces
        ClipRenderer.drawSprite(g, sheet, 1, false, x, y);
        // Each corner is offset by its own size so it stays inside the x, y, width, height
        // rectangle; corners are drawn last so they cover the edge tiles.
        ClipRenderer.drawSprite(g, sheet, 3, false, x + width - sheet.frames[3].width, y);
        ClipRenderer.drawSprite(g, sheet, 11, false, x, y + height - sheet.frames[11].height);
        ClipRenderer.drawSprite(g, sheet, 13, false, x + width - sheet.frames[13].width, y + height - sheet.frames[13].height);
    }

    /**
     * Ignored while a message is shown. It records only a direction and a time; the next paint
     * applies the move.
     */
    public static final void startSlide(boolean slideRight, long gameTime) {
        if (message != null) {
            return;
        }
        slideDirection = slideRight ? 1 : -1;
        slideStartTime = gameTime;
    }

    /**
     * The first press after a message dismisses it; only a later press queues the buy or wear, so
     * a dismiss never also acts.
     */
    public static final void confirmAction() {
        if (message != null) {
            message = null;
        } else {
            pendingAction = 1;
        }
    }

    /**
     * Only steps 5, 10, 15, 25, 40, 50 and 70 do work; any other step returns at once.
     */
    public static final void loadForStep(int step) {
        switch (step) {
            case 5:
                uiSheet = GameCanvas.spritesMain;
                boardSheet = GameCanvas.spritesAux;
                gfxSheet = Resources.loadSheet("gfx_anm.obj", "nyanya.png");
                Resources.prepareSheet(gfxSheet);
                return;
            case 10:
                // Collect the visible slots, select the first one of the current level, load tab labels
                selected = -1;
                // Two passes: the first counts rows whose required level is at most level to size
                // visibleSlots, and the second fills it. At level 7 that admits rows 0–12, 13 rows
                // in all; at level 0 it admits 8 rows.
                int count = 0;
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i][1] <= level) {
                        count++;
                    }
                }
                visibleSlots = new int[count];
                int idx = 0;
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i][1] <= level) {
                        // Reaching a row's level turns status 0 into 1, so after this step no
                        // visible row has status 0.
                        if (slots[i][2] == 0) {
                            slots[i][2] = 1;  // locked → purchaseable
                        }
                        // selected takes the first row whose required level equals level exactly,
                        // for example row 6 at level 7; if no row matches, it becomes 0.
                        if (selected == -1 && slots[i][1] == level) {
                            selected = i;
                        }
                        visibleSlots[idx] = i;
                        idx++;
                    }
                }
                if (selected < 0) {
                    selected = 0;
                }
                // The status labels come from strings 76–79, in the order of statuses 0–3.
                statusLabels = new String[]{Resources.getString(76), Resources.getString(77), Resources.getString(78), Resources.getString(79)
                };
                return;
            case 15:
                Resources.loadPack("gfx_cloth.obj");
                return;
            case 25:
                clothSheet = Resources.loadSheet("gfx_cloth.obj", "clothes.png");
                return;
            case 40:
                Resources.prepareSheet(clothSheet);
                return;
            case 50:
                Animation.loadAnim("nyanya.anm3");
                return;
            case 70:
                background = Resources.loadImage("back.jpg", true);
                int panelW = background.getWidth();
                int panelH = background.getHeight();
                // Centres the background in a 176 × 208 area. The shift halves the whole
                // difference, so a width of 160 gives originX 8.
                originX = 176 - panelW >> 1;
                originY = 208 - panelH >> 1;
                // The other coordinates come from MathUtil.scale of the background size and are
                // offset from the origin, so the layout follows the image.
                margin = MathUtil.scale(panelW, 4);
                boardWidth = MathUtil.scale(panelW, 75);
                boardHeight = MathUtil.scale(panelH, 41);
                boardX = originX + (panelW - boardWidth >> 1);
                boardY = originY + MathUtil.scale(panelH, 23);
                panelX = originX + MathUtil.scale(panelW, 17);
                panelY = originY + MathUtil.scale(panelH, 26);
                panelWidth = MathUtil.scale(panelW, 33);
                panelHeight = MathUtil.scale(panelH, 34);
                countWidth = MathUtil.scale(panelW, 34);
                labelY = originY + MathUtil.scale(panelH, 74);
                effectX = originX + MathUtil.scale(panelW, 11);
                effectY = originY + MathUtil.scale(panelH, 69);
                effectWidth = MathUtil.scale(panelW, 78);
                new Area(effectX, effectY, effectWidth, GameCanvas.font.height);
                rightMargin = MathUtil.scale(panelW, 3);
                pageY = originY + MathUtil.scale(panelH, 55);
                // animY is relative to panelY and is scaled by panelHeight, not by the background
                // height.
                animY = panelY + MathUtil.scale(panelHeight, 70);
                title = Resources.getString(47);
                titleWidth = MenuDialog.bigFont.stringWidth(title);
                // The title is centred horizontally, and titleY centres bigFont's height on the
                // scaled line.
                titleX = originX + (panelW >> 1) - (titleWidth >> 1);
                titleY = originY + MathUtil.scale(panelH, 7) - (MenuDialog.bigFont.height >> 1);
                // uiSheet is set here as well as in step 5.
                uiSheet = GameCanvas.spritesMain;
                return;
            default:
                return;
        }
    }

    /**
     * Frees the animation, both loaded sheets and the background, and nulls those references along
     * with message and title. slots, coins, level, visibleSlots and defaultFrames are kept, and
     * paint needs the load steps run again before it can draw.
     */
    public static final void releaseAssets() {
        Animation.releaseAnim("nyanya.anm3");
        Resources.releaseSheet(clothSheet);
        clothSheet = null;
        boardSheet = null;
        uiSheet = null;
        message = null;
        title = null;
        Resources.releaseSheet(gfxSheet);
        gfxSheet = null;
        statusLabels = null;
        Resources.releaseImage("back.jpg");
        background = null;
    }

    /**
     * Must run before loadForStep step 10 and before any wear, because it sets every status and
     * kind and takes the defaultFrames snapshot.
     */
    public static final void initSlots() {
        for (int i = 0; i < slots.length; i++) {
            // Zeroes every column, so any price, level or status not set below stays 0.
            MenuDialog.fillAll(slots[i], 0);
        }
        // Each row: [id, requiredLevel, status, coinCost, kind, ..., descIdx]
        slots[0][0] = 9;
        // Rows 0 and 1 (ids 9 and 12) keep price 0 and required level 0; they become the default
        // worn pieces below.
        slots[1][0] = 12;
        slots[1][8] = 1;
        slots[2][0] = 14;
        slots[2][3] = 1800;
        slots[2][6] = 95;
        slots[2][8] = 5;
        slots[3][0] = 13;
        slots[3][3] = 1350;
        slots[3][5] = 0;
        slots[3][7] = 90;
        slots[3][8] = 7;
        slots[4][0] = 1;
        slots[4][3] = 1300;
        slots[4][5] = 103;
        slots[4][8] = 3;
        slots[5][0] = 18;
        slots[5][3] = 1400;
        slots[5][6] = 97;
        slots[5][8] = 4;
        slots[6][0] = 2;
        slots[6][1] = 7;            // Unlocks at level 7
        slots[6][3] = 3200;
        slots[6][5] = 110;
        slots[6][8] = 8;
        slots[7][0] = 3;
        slots[7][3] = 1350;
        slots[7][5] = 105;
        slots[7][8] = 6;
        slots[8][0] = 4;
        slots[8][1] = 7;
        slots[8][3] = 1250;
        slots[8][6] = 90;
        slots[8][8] = 9;
        slots[9][0] = 5;
        slots[9][1] = 7;
        slots[9][3] = 2800;
        slots[9][7] = 85;
        slots[9][8] = 10;
        slots[10][0] = 10;
        slots[10][1] = 7;
        slots[10][3] = 3300;
        slots[10][8] = 11;
        slots[11][0] = 16;
        slots[11][1] = 7;
        slots[11][3] = 3800;
        slots[11][5] = 115;
        slots[11][8] = 12;
        slots[12][0] = 6;
        slots[12][3] = 900;
        slots[12][7] = 95;
        slots[12][8] = 2;
        slots[13][0] = 11;
        slots[13][1] = 11;
        slots[13][3] = 8000;
        slots[13][6] = 88;
        slots[13][8] = 16;
        slots[14][0] = 7;
        slots[14][1] = 15;
        slots[14][3] = 7200;
        slots[14][6] = 85;
        slots[14][8] = 13;
        slots[15][0] = 8;
        slots[15][1] = 15;
        slots[15][3] = 5600;
        slots[15][5] = 120;
        slots[15][7] = 80;
        slots[15][8] = 14;
        slots[16][0] = 15;
        slots[16][1] = 15;
        slots[16][3] = 6800;
        slots[16][8] = 17;
        slots[17][0] = 17;
        slots[17][1] = 15;
        slots[17][3] = 5000;
        slots[17][5] = 125;
        slots[17][7] = 75;
        slots[17][8] = 15;
        gfxSheet = Resources.loadSheet("gfx_anm.obj", "nyanya.png");
        Resources.prepareSheet(gfxSheet);
        // Kind comes from the id, not the row: ids 1, 2, 4–9, 17 and 18 are kind 0, ids 3 and
        // 10–16 are kind 1, and any other id would get -1.
        for (int i = 0; i < slots.length; i++) {
            int kind;
            switch (slots[i][0]) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 17:
                case 18:
                    kind = 0;
                    break;
                case 3:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    kind = 1;
                    break;
                default:
                    kind = -1;
                    break;
            }
            slots[i][4] = kind;
        }
        // Marks ids 9 and 12 as worn, one per kind; these are the two ids the wear step treats as
        // restoring the defaults.
        slots[indexOfId(9)][2] = 3;  // worn by default (kind 0)
        slots[indexOfId(12)][2] = 3;  // worn by default (kind 1)
        // Snapshot the default-skin sub-region frames for cloth-removal
        defaultFrames = new Area[firstRowFrames.length + secondRowFrames.length];
        // Snapshot layout: indices 0–5 follow firstRowFrames and 6–41 follow secondRowFrames,
        // matching the offset paint uses when restoring.
        for (int i = 0; i < firstRowFrames.length; i++) {
            defaultFrames[i] = gfxSheet.frames[firstRowFrames[i]];
        }
        int offset = firstRowFrames.length;
        for (int i = 0; i < secondRowFrames.length; i++) {
            defaultFrames[offset + i] = gfxSheet.frames[secondRowFrames[i]];
        }
        // The sheet is released straight after; defaultFrames keeps the Area references read from
        // it.
        Resources.releaseSheet(gfxSheet);
    }

    public static final boolean isMessageShown() {
        return message != null;
    }
}
