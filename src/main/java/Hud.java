// A rectangle: left, top, right, bottom.
public final class Hud {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Hud(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Edges are exclusive: boxes 0..10 and 10..20 only touch, so 10 < 10 fails and this returns
	 * false.
	 */
	public boolean intersects(int l, int t, int r, int b) {
		return left < r && l < right && top < b && t < bottom;
	}
}
