public class Emitter extends Actor {
	public int anchorX, anchorY;
	public boolean accepts(PlayerCharacter p) { return false; }
}
