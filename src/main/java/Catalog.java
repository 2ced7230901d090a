public class Catalog {
	public int[] attackKinds;
	public int duration;
	public int[] levels;
	public Catalog(int[] a, int[] b, int c, int[] d, int[] e, int f, int g, int h, int i, int j, int k, int l, int m, int n) {}
	public static Minigame pick(int d) { return null; }
	public static int resolvePath(int p) { return 0; }
}
