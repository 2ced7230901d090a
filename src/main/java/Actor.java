// Everything in GameCanvas.actorGroups and the listeners: a position, a state and links to other actors.
public class Actor {
	public int tileX;
	public int tileY;
	public byte state;
	public int kind;
	public byte dir;
	public int[] links;
	public boolean active;

	public void updateState(int delta) {
	}

	public void render() {
	}

	public void reset() {
	}
}
