import javax.microedition.lcdui.Graphics;

// A spell (listeners of kind 64; PlayerCharacter's Projectile) flying from where it was cast to its target's chest
// (the duel opponent's front: offsetX, offsetY) at the rules' spell speed. On arrival it hurts the target (the hero
// through takeDamage, the opponent through hit, an Enemy by its health, which the Enemy watches) and bursts.
// In a duel the hero's spell that meets the opponent's starts the clash (GameCanvas.startBattle).
// States: 0 flying, 1 bursting.
public class Effect extends Sprite {
	static final int POWER = 10; // health a spell of weight 1 (GameCanvas.getTileWeight) takes outside duels
	static final int BURST = 250; // ms the burst shows
	public Sprite target;
	public int spell; // attack kind 0..6
	private int fx;
	private int fy;
	private int damage;
	private int speed;
	private int time;

	public Effect() {
		super(0, 0, 0, 64);
	}

	// a: the damage (-1: in a duel the stake or the rules' heroDamage, outside POWER times the spell's weight);
	// b: pixels a second (-1: the rules' spellSpeed)
	public void launch(int x, int y, Sprite target, int kind, int a, int b) {
		fx = x << 6;
		fy = y << 6;
		tileX = x;
		tileY = y;
		this.target = target;
		spell = kind;
		damage = a;
		speed = b > 0 ? b : GameCanvas.currentRules.spellSpeed;
		state = 0;
		time = 0;
		if (target instanceof Companion)
			((Companion) target).incoming = this;
	}

	public void updateState(int delta) {
		if (state != 0) {
			if ((time += delta) >= BURST)
				GameCanvas.removeListener(this, 64);
			return;
		}
		int aimX = target.tileX;
		int aimY = target.tileY + (target.params == null ? 0 : target.params[6] / 2);
		if (target instanceof Companion) {
			aimX += ((Companion) target).offsetX;
			aimY = target.tileY + ((Companion) target).offsetY;
		}
		int dx = (aimX << 6) - fx;
		int dy = (aimY << 6) - fy;
		int distance = root(dx * dx + dy * dy);
		int step = speed * delta * 64 / 1000;
		if (distance <= step) {
			fx += dx;
			fy += dy;
			state = 1;
			strike();
		} else {
			fx += dx * step / distance;
			fy += dy * step / distance;
		}
		tileX = fx >> 6;
		tileY = fy >> 6;
		if (state == 0 && GameCanvas.inBattle && target == GameCanvas.hero.partner)
			clash(dx, dy);
	}

	// the hero's spell and the opponent's have met once the opponent's is no longer ahead of it
	private void clash(int dx, int dy) {
		Effect other = GameCanvas.hero.partner.spell;
		if (other == null || other.state != 0 || (other.fx - fx) * dx + (other.fy - fy) * dy > 0)
			return;
		other.fx = fx = fx + other.fx >> 1;
		other.fy = fy = fy + other.fy >> 1;
		other.tileX = tileX = fx >> 6;
		other.tileY = tileY = fy >> 6;
		other.state = state = 1;
		GameCanvas.startBattle(tileX, tileY);
	}

	private void strike() {
		PlayerCharacter hero = GameCanvas.hero;
		int n = damage;
		if (n < 0)
			n = !GameCanvas.inBattle ? POWER * GameCanvas.getTileWeight(spell)
					: target == hero ? GameCanvas.currentRules.heroDamage : GameCanvas.dialogValue;
		if (target == hero)
			hero.takeDamage(n);
		else if (target instanceof Companion)
			((Companion) target).hit(n);
		else if ((target.hp -= n) <= 0 && target.hp + n > 0 && target.params[1] != 11)
			GameCanvas.statCounters[13]++; // counted here: level 6 ends (updateWorld) before the last one updates
	}

	static int root(int n) {
		int r = n;
		int next;
		if (n <= 0)
			return 0;
		while ((next = r + n / r >> 1) < r)
			r = next;
		return r;
	}

	// sprites.mfa: animation 5 red bolt, 6 blue bolt, 7 burst (two frames)
	public void render() {
		Graphics g = GameCanvas.screenGraphics;
		g.setClip(0, 0, 132, 176);
		GameCanvas.spriteSheet.drawAnimation(state == 0 ? 5 + spell % 2 : 7, state == 0 ? -1 : time * 2 / BURST, g,
				tileX - GameCanvas.camX, tileY - GameCanvas.camY);
	}

	// channels 0..31 -> 24-bit RGB
	public static int color(int r, int g, int b) {
		return (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
	}
}
