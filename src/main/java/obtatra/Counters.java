package obtatra;

/**
 * A plain holder of an area's size and top left corner (x, y), in pixels, with no behaviour.
 */
class Counters {

    protected int width;
    protected int y;
    protected int height;
    protected int x;
}
