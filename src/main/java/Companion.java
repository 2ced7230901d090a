public class Companion extends Sprite {
	public Companion(int x, int y, int f) { super(x, y, f, 3); }
	public int variant;
	public int offsetX, offsetY;
	public int charges;
	public int type;
	public void react(int r) {}
	public void release() {}
	public void refresh() {}
}
