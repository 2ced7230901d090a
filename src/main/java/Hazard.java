public class Hazard extends Actor {
	public Hazard() {}
	public void init(int a, int b, int c) {}
	public void addBand(int a, int b, int c, int d, int e, int f, int g, int h) {}
	public void addWaves(int a, int b, int c, int d, int e, int f, int g, int h) {}
}
