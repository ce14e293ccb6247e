package components.uie_PathFinder;

/**
 * A waypoint of the path graph in screen coordinates. Two points are equal when their coordinates
 * are, so separately built points find each other as Hashtable keys and in Vectors.
 */
public class PathPoint {

    private int x;
    private int y;

    /**
     * Creates a point at 0,0.
     */
    public PathPoint() {
        this(0, 0);
    }

    /**
     * Creates a point.
     * 
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     */
    public PathPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PathPoint)) {
            return false;
        }
        PathPoint p = (PathPoint) o;
        return x == p.x && y == p.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    /**
     * Returns the point written as "x,y", the form the path list uses.
     */
    @Override
    public String toString() {
        return x + "," + y;
    }
}
