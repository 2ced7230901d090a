/**
 * Constant tables for the hero's actions (GameCanvas, PlayerCharacter and Crane implement it).
 */
public interface Actionable {
	/** sinTable[a] = round(sin(a degrees) * 20 * 1024), a = 0..90: {@code >> 10} gives pixels on a 20 px radius. */
	int[] sinTable = {
		0, 357, 715, 1072, 1429, 1785, 2141, 2496, 2850, 3204,
		3556, 3908, 4258, 4607, 4955, 5301, 5645, 5988, 6329, 6668,
		7005, 7339, 7672, 8002, 8330, 8655, 8978, 9298, 9615, 9929,
		10240, 10548, 10853, 11154, 11452, 11747, 12038, 12325, 12609, 12888,
		13164, 13436, 13704, 13967, 14227, 14482, 14732, 14978, 15220, 15456,
		15689, 15916, 16138, 16356, 16569, 16776, 16979, 17176, 17368, 17555,
		17736, 17912, 18083, 18248, 18407, 18561, 18709, 18852, 18989, 19120,
		19245, 19364, 19478, 19585, 19687, 19782, 19872, 19955, 20032, 20104,
		20169, 20228, 20281, 20327, 20368, 20402, 20430, 20452, 20468, 20477,
		20480
	};

	/** String id of each attack kind's spell name, kinds 0..6 (strings 120..126). */
	int[] typeNameIds = { 120, 121, 122, 123, 124, 125, 126 };

	/** The potion's recipe: frames of GameCanvas.ingredientSprites (0..10), collected in this order. */
	int[] recipeFrames = { 0, 3, 1, 5, 2, 4 };

	/** attackDelays[kind][0]: ms between the hero's casts of attack kind 0..6 outside duels (PlayerCharacter). */
	int[][] attackDelays = { { 400 }, { 300 }, { 450 }, { 600 }, { 350 }, { 500 }, { 550 } };
}
