package obtatra;

/**
 * A plain holder of size, speed and score values with no behaviour.
 */
class Counters {

    protected int width;
    protected int height;
    protected int speed;
    protected int score;
}
