// A thing lying in the level (actor group 6), drawn from the sprite sheet with the animation of its type.
public final class Pickup extends Sprite {
	public byte group;

	public Pickup(int x, int y, int dir) {
		super(x, y, dir, 6);
	}

	public void updateState(int delta) {
		playAnim(group, delta);
	}
}
