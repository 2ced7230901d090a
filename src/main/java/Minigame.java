public class Minigame {
	public void start(int a, int b) {}
}
