import javax.microedition.lcdui.Graphics;

// A spark of a pushing round (listeners of kind 66; PlayerCharacter's Spawner) on the circle round the clash point.
// While it is lit the hero turns to it (seekBonus: state 19) and has the rules' duration to hit it (state 20);
// when he has hit it or his time is out, it tells the round and goes.
public class Emitter extends Actor {
	public int anchorX; // where the hero turns to, 1/64 px
	public int anchorY;
	private Minigame round;
	private int order;
	private int offsetX;
	private int offsetY;
	private boolean faced;

	public Emitter(Minigame round, int order, int offsetX, int offsetY) {
		kind = 66;
		this.round = round;
		this.order = order;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		place();
	}

	private void place() {
		tileX = round.centerX() + offsetX;
		tileY = round.y + offsetY;
		anchorX = tileX << 6;
		anchorY = tileY << 6;
	}

	public boolean accepts(PlayerCharacter hero) {
		return round.current == order;
	}

	public void updateState(int delta) {
		place();
		if (round.current != order)
			return;
		int heroState = GameCanvas.hero.state;
		if (heroState == 19)
			faced = true;
		else if (faced) {
			GameCanvas.removeListener(this, 66);
			round.resolve(heroState == 20);
		}
	}

	public void render() {
		Graphics g = GameCanvas.screenGraphics;
		int x = tileX - GameCanvas.camX;
		int y = tileY - GameCanvas.camY;
		g.setClip(0, 0, 132, 176);
		if (round.current == order) {
			g.setColor(Effect.color(31, 28, 8));
			g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
			GameCanvas.spriteSheet.drawAnimation(11, -1, g, x, y);
		} else {
			g.setColor(Effect.color(14, 14, 22));
			g.fillRect(x - 1, y - 1, 2, 2);
		}
	}
}
