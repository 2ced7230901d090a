public class Effect extends Sprite {
	public Effect() { super(0, 0, 0, 64); }
	public void launch(int x, int y, Sprite target, int kind, int a, int b) {}
	public static int color(int r, int g, int b) { return 0; }
}
