// The duel rules of one difficulty (GameCanvas.difficultyEasy .. difficultyExpert; difficultyNone outside duels,
// where only spellSpeed counts). Weights are in percent: of a heart in the aiming game, of the push in a clash.
public class Catalog {
	public int[] levels; // pushing-round patterns (Minigame), one picked at random for each clash
	public int[] sparkSlots; // where a round's sparks may sit round the clash: slot s at s * 360 / length degrees
	public int spellSpeed; // pixels a second of every spell, in duels and battles
	public int[] attackKinds; // the hero's spell by bet choice
	public int[] counterKinds; // the opponent's spell by bet choice
	public int duration; // ms a lit spark waits for the hero's hit (PlayerCharacter.updateTimer)
	public int chargeSpeed; // hearts a minute that the opponent charges
	public int sparks; // sparks in a pushing round
	public int heroDamage; // health the hero loses to the opponent's spell or a lost push
	public int perfectFactor; // a perfect hit weighs this many good hits against the opponent's charge
	public int hitWeight; // a good hit takes this from the opponent's charge (a bubble let by gives it); a spark hit pushes it
	public int counterHearts; // from this many hearts on the opponent answers the hero's spell with its own
	public int missWeight; // a miss gives the opponent this much charge; a missed spark pushes it back at the hero
	public int startCharges; // hearts the opponent starts each round with

	public Catalog(int[] levels, int[] sparkSlots, int spellSpeed, int[] attackKinds, int[] counterKinds,
			int duration, int chargeSpeed, int sparks, int heroDamage, int perfectFactor, int hitWeight,
			int counterHearts, int missWeight, int startCharges) {
		this.levels = levels;
		this.sparkSlots = sparkSlots;
		this.spellSpeed = spellSpeed;
		this.attackKinds = attackKinds;
		this.counterKinds = counterKinds;
		this.duration = duration;
		this.chargeSpeed = chargeSpeed;
		this.sparks = sparks;
		this.heroDamage = heroDamage;
		this.perfectFactor = perfectFactor;
		this.hitWeight = hitWeight;
		this.counterHearts = counterHearts;
		this.missWeight = missWeight;
		this.startCharges = startCharges;
	}

	// the pushing round of pattern levels[n] of the current rules
	public static Minigame pick(int n) {
		return new Minigame(GameCanvas.currentRules.levels[n]);
	}

	// a path id of GameCanvas.slotGroups -> the binSprites slice the aim follows: the path itself or, at random,
	// another with as many nodes (the node the round starts on stays valid); slice 10 is null, so never 10
	public static int resolvePath(int path) {
		byte[][] slices = GameCanvas.binSprites;
		int pick = path;
		int seen = 0;
		for (int i = 0; i < slices.length; i++)
			if (slices[i] != null && slices[i].length == slices[path].length && GameCanvas.rd(0, seen++) == 0)
				pick = i;
		return pick;
	}
}
