// The duel opponent (actor group 3, hero.partner). Each round (release) it charges its spell while the hero aims:
// `charges` hearts fill at the rules' chargeSpeed, the hero's hits make it lose charge and his misses give it some
// (react). With eight it casts at the hero; with counterHearts it answers the hero's spell, and the two clash
// (refresh: it pushes in the round that follows). Hurt to 0 health it falls and ends the duel (the crane's
// handleHold or scene, which run again once inBattle is off, see partner.hp at 0).
// States: 0 idle, 1 charging, 2 casting (its spell in flight), 3 pushing, 4 hurt, 5 falling, 17 beaten.
// params: [7] idle, [8] cast, [9] hurt, [10] fall animation bases (+ facing).
public class Companion extends Sprite {
	static final int HEART = 60000; // a heart of charge: chargeSpeed (hearts a minute) times ms
	public int variant; // face << 24
	public int offsetX; // where spells hit it: its front, chest high
	public int offsetY;
	public int charges;
	public int type; // its spell (attack kind)
	public Effect incoming; // the hero's last spell at it
	public Effect spell; // its own
	private int power;

	public Companion(int x, int y, int dir) {
		super(x, y, dir, 3);
	}

	public void release() {
		PlayerCharacter hero = GameCanvas.hero;
		Catalog rules = GameCanvas.currentRules;
		dir = directionTo(hero.tileX - tileX, 0);
		offsetX = params[dir == 1 ? 2 : 4];
		offsetY = params[6] / 2;
		type = rules.counterKinds[hero.targetIndex];
		power = 0;
		charge(rules.startCharges * HEART);
		incoming = spell = null;
		state = 1;
	}

	// the hero's aim: 0 good hit, 1 perfect hit, 2 miss, 3 a bubble let by
	public void react(int how) {
		Catalog rules = GameCanvas.currentRules;
		if (state == 1)
			charge((how == 0 ? -rules.hitWeight : how == 1 ? -rules.hitWeight * rules.perfectFactor
					: how == 2 ? rules.missWeight : rules.hitWeight) * HEART / 100);
	}

	private void charge(int amount) {
		power = Math.max(0, Math.min(8 * HEART, power + amount));
		charges = power / HEART;
	}

	// after a clash: its charge went into the spell; it pushes now
	public void refresh() {
		state = 3;
		power = charges = 0;
		incoming = spell = null;
	}

	// a spell or a lost push; once its hurt animation is done the next bet follows, unless it falls
	public void hit(int damage) {
		hp = Math.max(0, hp - damage);
		state = (byte) (hp == 0 ? 5 : 4);
		setAnim(params[hp == 0 ? 10 : 9] + animOffset());
	}

	private void cast() {
		spell = (Effect) GameCanvas.createActor(64);
		spell.launch(tileX + offsetX, tileY + offsetY, GameCanvas.hero, type, -1, -1);
		state = 2;
	}

	public void updateState(int delta) {
		Catalog rules = GameCanvas.currentRules;
		if (state == 1) {
			if (GameCanvas.popupTimer == 0)
				charge(delta * rules.chargeSpeed);
			if (charges == 8 || incoming != null && incoming.state == 0 && charges >= rules.counterHearts)
				cast();
		} else if (state == 2 && spell.state != 0)
			state = 0;
		else if (state == 4 || state == 5)
			GameCanvas.pendingDialog = false;
		playAnim(params[state == 2 || state == 3 ? 8 : state == 4 ? 9 : state >= 5 ? 10 : 7] + animOffset(), delta,
				state < 4);
		if ((state == 4 || state == 5) && isAnimDone()) {
			if (state == 5) {
				GameCanvas.inBattle = false;
				GameCanvas.hero.resetMotion();
			}
			GameCanvas.pendingDialog = state == 4 && (spell == null || spell.state != 0); // else the hero's hurt asks
			state = (byte) (state == 4 ? 0 : 17);
		}
	}
}
