import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The jar's data: strings, images, sprite packs, raw bytes, geometry tables and room grids.
// Every file but the images is plain text: one entry a line, fields apart by spaces, '#' starts a comment.
final class Resources {
    private static String[] strings = new String[0];
    private static final Hashtable images = new Hashtable();
    // pack name -> Hashtable of image name -> SpriteSheet; a sheet's frames live as long as its pack
    private static final Hashtable packs = new Hashtable();
    // SpriteSheet -> Integer number of users of its image
    private static final Hashtable users = new Hashtable();
    private static Hashtable geo;
    private static Hashtable data;

    private Resources() {
    }

    static byte[] readBytes(String name) {
        InputStream in = Resources.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    // the file's lines without comments and blank ones
    static Vector readLines(String name) {
        String text;
        try {
            text = new String(readBytes(name), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    static String[] split(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) != ' ') {
                i++;
            }
            if (i > start) {
                parts.addElement(line.substring(start, i));
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // lines "id=text"; "\n" in a text stands for a line break
    static void loadText(String name) {
        Vector lines = readLines(name);
        Hashtable byId = new Hashtable();
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            StringBuffer text = new StringBuffer();
            String value = line.substring(eq + 1);
            for (int c = 0; c < value.length(); c++) {
                if (value.charAt(c) == '\\' && c + 1 < value.length() && value.charAt(c + 1) == 'n') {
                    text.append('\n');
                    c++;
                } else {
                    text.append(value.charAt(c));
                }
            }
            byId.put(new Integer(id), text.toString());
            if (id >= count) {
                count = id + 1;
            }
        }
        strings = new String[count];
        for (int id = 0; id < count; id++) {
            strings[id] = (String) byId.get(new Integer(id));
        }
    }

    static String getString(int id) {
        return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
    }

    static Image loadImage(String name) {
        return loadImage(name, false);
    }

    // a kept image stays cached until releaseImage
    static Image loadImage(String name, boolean keep) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
            } catch (Exception e) {
                throw new RuntimeException(name + ": " + e);
            }
            if (keep) {
                images.put(name, image);
            }
        }
        return image;
    }

    static void releaseImage(String name) {
        images.remove(name);
    }

    // a pack: "image NAME" starts a sheet, then "index x y width height" lines, one a frame
    static void loadPack(String pack) {
        if (packs.containsKey(pack)) {
            return;
        }
        Hashtable sheets = new Hashtable();
        Vector lines = readLines(pack);
        String image = null;
        Vector frames = new Vector();
        for (int i = 0; i <= lines.size(); i++) {
            String[] f = i < lines.size() ? split((String) lines.elementAt(i)) : null;
            if (f == null || f[0].equals("image")) {
                if (image != null) {
                    Area[] areas = new Area[frames.size()];
                    frames.copyInto(areas);
                    sheets.put(image, new SpriteSheet(areas, image, pack));
                }
                if (f != null) {
                    image = f[1];
                    frames = new Vector();
                }
            } else {
                int index = Integer.parseInt(f[0]);
                if (index >= frames.size()) {
                    frames.setSize(index + 1);
                }
                frames.setElementAt(new Area(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4])), index);
            }
        }
        packs.put(pack, sheets);
    }

    static void unload(String pack) {
        packs.remove(pack);
    }

    static SpriteSheet loadSheet(String pack, String image) {
        loadPack(pack);
        return (SpriteSheet) ((Hashtable) packs.get(pack)).get(image);
    }

    // one more user of the sheet's image; the first loads it
    static void prepareSheet(SpriteSheet sheet) {
        Integer count = (Integer) users.get(sheet);
        if (sheet.image == null) {
            sheet.image = loadImage(sheet.path);
        }
        users.put(sheet, new Integer(count == null ? 1 : count.intValue() + 1));
    }

    // one user less; the last lets the image go
    static void releaseSheet(SpriteSheet sheet) {
        Integer count = sheet == null ? null : (Integer) users.get(sheet);
        if (count == null) {
            return;
        }
        if (count.intValue() <= 1) {
            users.remove(sheet);
            sheet.image = null;
        } else {
            users.put(sheet, new Integer(count.intValue() - 1));
        }
    }

    // tables: "[NAME]" starts one, then "key v1 v2 ..." lines; a key's int[] holds the count of its
    // values first. dx and dy are added to the first two values, a point.
    static void loadGeo(String name, int dx, int dy) {
        geo = new Hashtable();
        Hashtable table = null;
        Vector lines = readLines(name);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.charAt(0) == '[') {
                table = new Hashtable();
                geo.put(line.substring(1, line.indexOf(']')), table);
                continue;
            }
            String[] f = split(line);
            int[] values = new int[f.length];
            values[0] = f.length - 1;
            for (int v = 1; v < f.length; v++) {
                values[v] = Integer.parseInt(f[v]) + (v == 1 ? dx : v == 2 ? dy : 0);
            }
            table.put(f[0], values);
        }
    }

    static Hashtable readConfig(String table) {
        return (Hashtable) geo.get(table);
    }

    static void releaseGeo() {
        geo = null;
    }

    // room grids: "[NAME]", then "columns rows cellSize", then one line a row, '.' walkable, 'x' not
    static void openData(String name) {
        data = new Hashtable();
        Vector lines = readLines(name);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            String[] f = split((String) lines.elementAt(i + 1));
            int columns = Integer.parseInt(f[0]);
            int rows = Integer.parseInt(f[1]);
            byte[] cells = new byte[columns * rows];
            for (int r = 0; r < rows; r++) {
                String row = (String) lines.elementAt(i + 2 + r);
                for (int c = 0; c < columns; c++) {
                    cells[r * columns + c] = (byte) (c < row.length() && row.charAt(c) == '.' ? 0 : 1);
                }
            }
            data.put(line.substring(1, line.indexOf(']')), new Object[] {
                    new Integer(columns), new Integer(rows), cells, new Integer(Integer.parseInt(f[2]))
            });
            i += 1 + rows;
        }
    }

    // {Integer columns, Integer rows, byte[] cells, Integer cellSize}
    static Object[] readRecord(String name) {
        return (Object[]) data.get(name);
    }

    static void closeData() {
        data = null;
    }

    // the cell under the point (x, y) of a grid placed at (ox, oy): 0 walkable, 1 not; outside is not
    static int tileAt(int x, int y, Object[] profile, int ox, int oy) {
        int size = ((Integer) profile[3]).intValue();
        int column = (x - ox) / size;
        int row = (y - oy) / size;
        int columns = ((Integer) profile[0]).intValue();
        if (x < ox || y < oy || column >= columns || row >= ((Integer) profile[1]).intValue()) {
            return 1;
        }
        return ((byte[]) profile[2])[row * columns + column];
    }
}
