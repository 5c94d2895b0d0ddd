/**
 * Plain rectangle of position and size, with all fields mutable.
 */
final class Area {

    int x;
    int y;
    int width;
    int height;

    Area(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
