// A path of points that patrols and camera tours follow (actor group 4).
public final class Route extends Actor {
	public boolean looping;
	/**
	 * Only the first count points are walked. A count of 0 makes an Enemy drop the route.
	 */
	public int count;
	public Point[] points;
}
