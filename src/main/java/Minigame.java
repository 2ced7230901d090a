// A pushing round (GameCanvas.minigame, from Catalog.pick), started where two spells clash: its sparks (Emitters)
// light one after another round the clash point; each the hero hits in time pushes the clash toward the opponent,
// each he lets go out pushes it back at him. When the last is done, the side it was pushed to is hurt.
public class Minigame {
	public int pattern;
	public int x;
	public int y;
	public int balance; // percent of the push: above 0 toward the opponent
	public int current; // the spark lit now
	public int count;
	public int side; // 1: the opponent stands right of the hero, -1: left

	public Minigame(int pattern) {
		this.pattern = pattern;
	}

	// the pattern walks the spark slots from slot `pattern` in steps of 1 + pattern % (slots - 1)
	public void start(int x, int y) {
		Catalog rules = GameCanvas.currentRules;
		int slots = rules.sparkSlots.length;
		this.x = x;
		this.y = y;
		side = GameCanvas.hero.partner.tileX < GameCanvas.hero.tileX ? -1 : 1;
		count = rules.sparks;
		for (int i = 0; i < count; i++) {
			int slot = rules.sparkSlots[(pattern + i * (1 + pattern % (slots - 1))) % slots];
			Point offset = GameCanvas.getPositionOffset(slot * 360 / slots);
			GameCanvas.addListener(new Emitter(this, i, offset.x, offset.y), 66);
		}
	}

	// the clash point, pushed: a full push moves it a spark circle's radius (20 px)
	public int centerX() {
		return x + side * balance / 5;
	}

	// the lit spark is done; after the last, the loser is hurt: the opponent by the stake, the hero by the rules
	public void resolve(boolean hit) {
		Catalog rules = GameCanvas.currentRules;
		balance += hit ? rules.hitWeight : -rules.missWeight;
		if (++current < count)
			return;
		Companion opponent = GameCanvas.hero.partner;
		if (balance > 0)
			opponent.hit(GameCanvas.dialogValue);
		else {
			opponent.state = 0;
			GameCanvas.hero.takeDamage(rules.heroDamage);
		}
	}
}
