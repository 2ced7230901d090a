/**
 * Dialogue scripts for GameCanvas.startDialogue(d): dialogue d has frameCounts[d] lines; line k of dialogue d
 * is frameData[1 + frameCounts[0] + .. + frameCounts[d - 1] + k]. frameData[0] is scratch for
 * showLine / showLineInPlay. A line: bits 0-15 string id (a text starting with '_' shows only with
 * hints on), bit 16 panel at top (1 << 16), bit 17 centred (1 << 17), bit 18 padding (1 << 18),
 * bits 24-31 speaker (name = string 30 + speaker; 21 = none). A top panel hides the name, so top lines
 * have no speaker. Texts: tools/strings/README.md.
 */
public interface AnimTable {
	/**
	 * Every dialogue has two lines. A count sets where every later dialogue starts in frameData,
	 * so change a count and its lines together.
	 */
	int[] frameCounts = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	int[] frameData = {
		0,
		130 | 1 << 24, 131 | 21 << 24 | 1 << 16, // 0 Hermione; hint
		132 | 2 << 24, 133 | 21 << 24 | 1 << 16, // 1 Ron; hint
		134 | 1 << 24 | 1 << 17, 135 | 21 << 24 | 1 << 16, // 2 Hermione; hint
		136 | 1 << 24 | 1 << 18, 137 | 21 << 24 | 1 << 16, // 3 Hermione; hint
		138 | 14 << 24 | 1 << 17, 139 | 0 << 24, // 4 Death Eater, Harry
		140 | 0 << 24, 141 | 1 << 24, // 5 Harry, Hermione
		142 | 8 << 24 | 1 << 17 | 1 << 18, 143 | 15 << 24, // 6 Umbridge, Filch
		144 | 20 << 24 | 1 << 17, 145 | 0 << 24, // 7 Narrator, Harry
		146 | 5 << 24, 147 | 0 << 24, // 8 Luna, Harry
		148 | 6 << 24, 149 | 4 << 24 | 1 << 18, // 9 Cho, Ginny
		150 | 7 << 24 | 1 << 18, 151 | 3 << 24, // 10 Snape, Neville
		152 | 3 << 24, 153 | 7 << 24, // 11 Neville, Snape
		154 | 13 << 24 | 1 << 17, 155 | 11 << 24, // 12 Bellatrix, Sirius
		156 | 18 << 24, 157 | 0 << 24, // 13 Hagrid, Harry
		158 | 12 << 24 | 1 << 17 | 1 << 18, 159 | 0 << 24, // 14 Lucius, Harry
		160 | 10 << 24 | 1 << 17 | 1 << 18, 161 | 9 << 24 | 1 << 18 // 15 Voldemort, Dumbledore
	};
}
