import javax.microedition.lcdui.Graphics;

// A block that the aiming game pushes. A kind-6 chase crane moves it through points[1] by itself. One
// with links of its own is a puzzle for the hero: when he comes up to it, it starts a round of the
// aiming game (his state 29, with it as his controller); each hit pushes it 4 px towards dir, each miss
// 4 px back; pushed six times its length within 15 s it stays there and fires its links (cranes
// switch, enemies wake or sleep), time up lets it slide back until he comes up to it again.
public class Bouncer extends Sprite {
	static final int PUSH = 4; // px a hit moves it
	static final int HITS = 6; // hits that push it home
	static final int TIME = 15000; // ms a round lasts
	static final int REACH = 20; // px from it at which the hero starts a round
	public int[] points = new int[2]; // its offset from its place: x, y (saved at checkpoints)
	int timeLeft;
	boolean armed = true; // false after a round until the hero has stepped away

	public Bouncer(int x, int y, int f) {
		super(x, y, f, 8);
	}

	// how far it has been pushed towards dir
	int pushed() {
		// Direction codes are 0 +x, 1 -x, 2 -y and 3 +y, so the result is positive for moves
		// towards dir.
		return dir == 0 ? points[0] : dir == 1 ? -points[0] : dir == 2 ? -points[1] : points[1];
	}

	void push(int d) {
		// push(d) always adds d to pushed(), whatever dir is. For example, with dir 2, push(4)
		// takes 4 off points[1].
		points[dir < 2 ? 0 : 1] += dir == 1 || dir == 2 ? -d : d;
	}

	public void hit() {
		push(PUSH);
		GameCanvas.playMusic(3);
		// Six hits of 4 px (24 px) finish it. A miss pulls back only while pushed() > 0, so it
		// never goes behind its place.
		if (pushed() >= PUSH * HITS)
			end(true);
	}

	public void miss() {
		if (pushed() > 0)
			push(-PUSH);
	}

	public void updateState(int delta) {
		PlayerCharacter hero = GameCanvas.hero;
		// A block without links is never a puzzle; it only moves by crane. State 2 is done for
		// good.
		if (links == null || state == 2)
			return;
		if (state == 1) {
			if (hero.state != 29 || hero.controller != this)
				end(false); // something else took the hero (a crane, a patrol)
			else if ((PlayerCharacter.timeLeft = timeLeft -= delta) <= 0)
				end(false);
			return;
		}
		// Distance is measured from where it stands now, its place plus points. It re-arms only
		// once he is more than REACH away on either axis.
		if (Math.abs(hero.tileX - tileX - points[0]) > REACH || Math.abs(hero.tileY - tileY - points[1]) > REACH)
			armed = true;
		else if (armed && hero.state <= 1 && !hero.frozen && hero.hp > 0 && !GameCanvas.chaseMode && !GameCanvas.cameraLocked) {
			hero.resetMotion();
			hero.controller = this;
			hero.state = 29;
			PlayerCharacter.startRound(2);
			PlayerCharacter.timeLeft = timeLeft = TIME;
			GameCanvas.chaseMode = true; // shows the aim and the time left, as in the chase
			GameCanvas.clearKeys();
			state = 1;
		}
	}

	void end(boolean won) {
		PlayerCharacter hero = GameCanvas.hero;
		GameCanvas.chaseMode = false;
		if (hero.state == 29)
			hero.resetMotion();
		hero.controller = null;
		armed = false;
		state = (byte) (won ? 2 : 0);
		if (!won) {
			// A lost round throws away every push, and the block is drawn back at its place.
			points[0] = points[1] = 0;
			return;
		}
		for (int i = 0; i < links.length; i++) {
			// Each link packs the actor group in the high 16 bits and the index in the low 16
			// bits.
			Actor a = GameCanvas.actorGroups[links[i] >> 16][links[i] & 0xffff];
			if (a instanceof Crane)
				((Crane) a).waiting = true;
			else if (links[i] >> 16 == 5 && a.state != 17)
				a.state = (byte) (a.state == 1 ? 0 : 1);
		}
	}

	// loadState restores points before this: a block pushed home stays done
	public void reset() {
		// This runs after points are restored, so only links plus a full push count as done.
		state = (byte) (links != null && pushed() >= PUSH * HITS ? 2 : 0);
		armed = true;
	}

	public void render() {
		Graphics g = GameCanvas.screenGraphics;
		int x = tileX + points[0] - GameCanvas.camX - 6;
		int y = tileY + points[1] - GameCanvas.camY - 12;
		g.setClip(0, 0, 132, 176);
		g.setColor(0x6e5a46);
		g.fillRect(x, y, 12, 12);
		g.setColor(state == 2 ? 0xc8a028 : 0x2d2319);
		g.drawRect(x, y, 11, 11);
		g.drawLine(x + 2, y + 2, x + 9, y + 9);
		g.drawLine(x + 9, y + 2, x + 2, y + 9);
	}
}
