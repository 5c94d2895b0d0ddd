import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Named animations of an .anm3 file. Its lines: "sheet PACK IMAGE" picks the sprite sheet of the
// animations that follow, "anim NAME" starts one, "frame INDEX DX DY MS" adds a frame drawn at
// (x + DX, y + DY) for MS milliseconds, "layer NAME X Y" gives a named point in the last frame.
// Frames are looked up in the shared sheet when drawn, so frames swapped in it show.
final class Animation {
    // file name -> Hashtable of animation name -> Animation
    private static final Hashtable files = new Hashtable();
    // file name -> Integer number of loads
    private static final Hashtable loads = new Hashtable();
    // file name -> Vector of the sheets its animations draw from
    private static final Hashtable sheets = new Hashtable();

    private SpriteSheet sheet;
    // index, dx, dy, ms for each frame
    private int[] frames = new int[0];
    private Vector layerNames = new Vector();
    // for each layer: x, y in each frame
    private Vector layerPoints = new Vector();

    private Animation(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    static void loadAnim(String file) {
        Integer count = (Integer) loads.get(file);
        loads.put(file, new Integer(count == null ? 1 : count.intValue() + 1));
        if (count != null) {
            return;
        }
        Hashtable anims = new Hashtable();
        Vector used = new Vector();
        Vector lines = Resources.readLines(file);
        SpriteSheet sheet = null;
        Animation anim = null;
        for (int i = 0; i < lines.size(); i++) {
            String[] f = Resources.split((String) lines.elementAt(i));
            if (f[0].equals("sheet")) {
                sheet = Resources.loadSheet(f[1], f[2]);
                Resources.prepareSheet(sheet);
                used.addElement(sheet);
            } else if (f[0].equals("anim")) {
                anim = new Animation(sheet);
                anims.put(f[1], anim);
            } else if (f[0].equals("frame")) {
                int n = anim.frames.length;
                int[] grown = new int[n + 4];
                System.arraycopy(anim.frames, 0, grown, 0, n);
                for (int v = 0; v < 4; v++) {
                    grown[n + v] = Integer.parseInt(f[v + 1]);
                }
                anim.frames = grown;
            } else if (f[0].equals("layer")) {
                int layer = anim.layerNames.indexOf(f[1]);
                if (layer < 0) {
                    layer = anim.layerNames.size();
                    anim.layerNames.addElement(f[1]);
                    anim.layerPoints.addElement(new int[0]);
                }
                int frame = anim.frames.length / 4 - 1;
                int[] points = (int[]) anim.layerPoints.elementAt(layer);
                if (points.length < (frame + 1) * 2) {
                    int[] grown = new int[(frame + 1) * 2];
                    System.arraycopy(points, 0, grown, 0, points.length);
                    points = grown;
                    anim.layerPoints.setElementAt(points, layer);
                }
                points[frame * 2] = Integer.parseInt(f[2]);
                points[frame * 2 + 1] = Integer.parseInt(f[3]);
            }
        }
        files.put(file, anims);
        sheets.put(file, used);
    }

    static void releaseAnim(String file) {
        Integer count = (Integer) loads.get(file);
        if (count == null) {
            return;
        }
        if (count.intValue() > 1) {
            loads.put(file, new Integer(count.intValue() - 1));
            return;
        }
        loads.remove(file);
        files.remove(file);
        Vector used = (Vector) sheets.get(file);
        sheets.remove(file);
        for (int i = 0; i < used.size(); i++) {
            Resources.releaseSheet((SpriteSheet) used.elementAt(i));
        }
    }

    // the named animation of a loaded file, or null
    static Animation find(String file, String name) {
        Hashtable anims = (Hashtable) files.get(file);
        return anims == null ? null : (Animation) anims.get(name);
    }

    int getDuration() {
        int duration = 0;
        for (int i = 3; i < frames.length; i += 4) {
            duration += frames[i];
        }
        return duration;
    }

    // draws the frame due at now - start, the first one when still; true once a run that does
    // not loop has ended (its last frame stays)
    static boolean drawAnimation(Graphics g, Animation anim, boolean flip, int x, int y, long now, long start,
                                 boolean loop, boolean still) {
        int duration = anim.getDuration();
        long t = still ? 0 : now - start;
        boolean ended = false;
        if (loop && duration > 0) {
            t %= duration;
            if (t < 0) {
                t += duration;
            }
        } else if (t >= duration) {
            ended = true;
            t = duration - 1;
        }
        int i = 0;
        while (i + 4 < anim.frames.length && t >= anim.frames[i + 3]) {
            t -= anim.frames[i + 3];
            i += 4;
        }
        if (i < anim.frames.length) {
            int index = anim.frames[i];
            int dx = anim.frames[i + 1];
            int left = flip ? x - dx - anim.sheet.frames[index].width : x + dx;
            ClipRenderer.drawSprite(g, anim.sheet, index, flip, left, y + anim.frames[i + 2]);
        }
        return ended;
    }

    static boolean drawAnim(Graphics g, String name, String file, boolean flip, int x, int y, long now, long start,
                            boolean loop, boolean still) {
        Animation anim = find(file, name);
        return anim != null && drawAnimation(g, anim, flip, x, y, now, start, loop, still);
    }

    // the index of the named layer, or -1
    static int findLayer(Animation anim, String name, boolean ignoreCase) {
        if (anim == null) {
            return -1;
        }
        for (int i = 0; i < anim.layerNames.size(); i++) {
            String layer = (String) anim.layerNames.elementAt(i);
            if (ignoreCase ? layer.toLowerCase().equals(name.toLowerCase()) : layer.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static int layerCoord(Animation anim, boolean isX, int frame, int layer) {
        return ((int[]) anim.layerPoints.elementAt(layer))[frame * 2 + (isX ? 0 : 1)];
    }
}
