/*
 * Draws bitmap-font text and sprite-sheet frames by cutting each draw to a caller rectangle and,
 * while a static clip is on, to that clip too. It then uses Graphics.setClip with an offset
 * drawImage so only the frame's region of the sheet image shows. Text goes glyph by glyph through
 * drawSprite, drawLines pages through an array of lines, and drawTiled repeats one frame along a
 * row. Every call shares the static clip fields: setClip replaces them and returns the previous
 * clip, and resetClip turns clipping off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipRenderer {
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private static boolean clipOn = false;

   public static final void drawText(Graphics g, int x, int y, String s, Font font) {
      if (s != null) {
         Area[] frames = font.sheet.frames;
         int h = font.lineHeight;
         int dx = x;
         // A character with no glyph index, or with a null frame, moves the pen by this
         // glyphAdvance value computed from spaceWidth.
         int adv = Font.glyphAdvance(font.spaceWidth, font, true);
         int n = s.length();

         for(int i = 0; i != n; ++i) {
            int id;
            if ((id = Font.charToIndex(s.charAt(i), font)) >= 0 && frames[id] != null) {
               // Centres each glyph vertically in the line: a 6-pixel glyph in a 10-pixel line is
               // drawn 2 pixels down.
               int dy = (h - frames[id].height) / 2;
               drawSprite(g, font.sheet, id, false, dx, y + dy);
               dx += Font.glyphAdvance(id, font, true);
            } else {
               dx += adv;
            }
         }
      }
   }

   public static final void drawTextCentered(Graphics g, String s, Font font, int x, int y, int w, int h, int time, int speed) {
      Area saved = clipOn ? new Area(clipX, clipY, clipW, clipH) : null;
      int textW = font.stringWidth(s);
      int totalW = textW + w;
      // The time-derived shift is reduced modulo textW + w, so the start position repeats every
      // totalW pixels. At shift 0 the text starts at the box's right edge, x + w.
      int shift = -MathUtil.fromFixed(MathUtil.timeToFixed(time) * speed);
      shift %= totalW;
      setClip(x, y, w, font.lineHeight);
      drawText(g, x + w + shift, y, s, font);
      // setClip always turns clipping on, so when there was no earlier clip it is switched off
      // again here.
      if (saved == null) {
         setClip(0, 0, 0, 0);
         clipOn = false;
      } else {
         setClip(saved.x, saved.y, saved.width, saved.height);
      }
   }

   public static final int toCells(int px, Font font) {
      return px / font.lineHeight;
   }

   /**
    * Draws lines from startLine while each fits fully in the height. It returns the index of the
    * first undrawn line, or lines.length when all fit, so the caller can pass it back to show the
    * next page.
    */
   public static final int drawLines(Graphics g, String[] lines, int left, int top, int width, int height, Font font, int startLine, boolean centered, int[] out) {
      int h = font.lineHeight;

      int y;
      for(y = top; startLine < lines.length && y + h <= top + height; ++startLine) {
         // Shift binds looser than minus, so this is half of (width - text width): 40-pixel text
         // in a 100-pixel box starts 30 pixels in.
         int x = centered ? left + (width - font.stringWidth(lines[startLine]) >> 1) : left;

         drawText(g, x, y, lines[startLine], font);
         y += h;
      }

      return startLine;
   }

   public static final void drawSpriteFrame(Graphics g, SpriteSheet sheet, int frame, boolean flipX, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
      drawClipped(g, sheet.image, flipX, destX, destY, sheet.frames[frame], clipX, clipY, clipW, clipH);
   }

   public static final void drawSprite(Graphics g, SpriteSheet sheet, int frame, boolean flipX, int x, int y) {
      Area area = sheet.frames[frame];
      drawClipped(g, sheet.image, flipX, x, y, area, 0, 0, 176, 208);
   }

   /**
    * Cuts the frame to (cx, cy, cw, ch), then to the static clip, and returns without drawing if
    * nothing is left. The sheet's (area.x, area.y) is always placed at the original (x, y); only
    * the clip narrows. skip is negative exactly when the frame starts left of cx.
    */
   private static void drawClipped(Graphics g, Image image, boolean flipX, int x, int y, Area area, int cx, int cy, int cw, int ch) {
      int oy = y;
      int ox = x;
      int w = area.width;
      int h = area.height;
      int skip = 0;
      if (x < cx) {
         skip = x - cx;
         w += x;
         if (w <= cx) {
            return;
         }

         // w is now the visible width: a 20-wide frame at x 5 with cx 10 keeps 15 columns starting
         // at cx.
         w = w - cx;
         x = cx;
      }

      if (y < cy) {
         h += y;
         if (h <= cy) {
            return;
         }

         h = h - cy;
         y = cy;
      }

      if (h + y >= ch + cy) {
         h = cy + ch - y;
      }

      if (w + x >= cw + cx) {
         w = cx + cw - x;
      }

      if (x >= cx + cw) {
         return;
      } else if (y >= cy + ch) {
         return;
      } else {
         if (x < cx) {
            w = w - cx - x;
            x = cx;
         }

         if (x + w > cx + cw) {
            w = w - (x + w - cx - cw);
         }

         if (w <= 0) {
            return;
         } else {
            if (y < cy) {
               h = h - cy + y;
               y = cy;
            }

            if (y + h > cy + ch) {
               h = h - (y + h - cy - ch);
            }

            if (h <= 0) {
               return;
            } else {
               if (clipOn) {
                  if (x < clipX) {
                     w = w - clipX + x;
                     x = clipX;
                  }

                  if (y < clipY) {
                     h = h - clipY + y;
                     y = clipY;
                  }

                  if (x + w > clipX + clipW) {
                     w = clipX + clipW - x;
                  }

                  if (y + h > clipY + clipH) {
                     h = clipY + clipH - y;
                  }
               }

               if (w > 0 && h > 0) {
                  if (flipX) {
                     // mirrored drawing: one-pixel columns, each taken from the opposite side of the frame
                     int dy = oy - area.y;
                     int dx = ox - area.x;
                     if (skip < 0) {
                        // With the left cut off, the first visible screen column lies area.width -
                        // w into the frame, so screen column col shows sheet column area.x + w - 1
                        // - col, matching the unclipped mirror.
                        int offset = -(w - (area.width - w)) + 1;

                        for(int col = 0; col < w; ++col) {
                           g.setClip(x++, y, 1, h);
                           g.drawImage(image, dx + offset, dy, Graphics.TOP | Graphics.LEFT);
                           offset += 2;
                        }
                     } else {
                        // Screen column col shows sheet column area.x + area.width - 1 - col, so a
                        // 4-wide frame shows its column 3 first. The offset steps by 2 because the
                        // screen moves right one column while the sheet column moves left one.
                        for(int offset = 1 - area.width; offset < 2 * w - area.width; offset += 2) {
                           g.setClip(x++, y, 1, h);
                           g.drawImage(image, dx + offset, dy, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  } else {
                     g.setClip(x, y, w, h);
                     g.drawImage(image, ox - area.x, oy - area.y, Graphics.TOP | Graphics.LEFT);
                  }

                  // Leaves the Graphics clip at the draw rectangle, not at what the caller had
                  // before.
                  g.setClip(cx, cy, cw, ch);
               }

            }
         }
      }
   }

   public static final Area setClip(int x, int y, int w, int h) {
      Area saved = clipOn ? new Area(clipX, clipY, clipW, clipH) : null;
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
      clipOn = true;
      return saved;
   }

   public static final void resetClip() {
      clipOn = false;
   }

   public static final void drawTiled(Graphics g, SpriteSheet sheet, int frame, int x, int length, int y) {
      int end = x + length;
      int fw = sheet.frames[frame].width;
      int fh = sheet.frames[frame].height;

      // Each copy is clipped to the remaining length: length 50 with 16-wide frames draws at 0,
      // 16, 32 and 48, the last only 2 pixels wide.
      for(int dx = x; dx < end; dx += fw) {
         drawSpriteFrame(g, sheet, frame, false, dx, y, dx, y, end - dx, fh);
      }

   }
}
