/*
 * Pairs an image with its frame regions; LevelScreen rewrites entries of the frames array in
 * place.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    Image image;

    Area[] frames;

    String label;
    String path;

    private SpriteSheet() {
    }

    SpriteSheet(Area[] frames, String path, String label) {
        this.path = path;
        this.label = label;
        this.frames = frames;
    }
}
