import javax.microedition.lcdui.Graphics;

// The hero's mount. start() leaps it from the hero to a point (0, 0: a hop ahead); on arrival the
// arrows steer it (it keeps gliding along its heading) until key 1 (not in forced flights), a kind-9
// zone or an exit lands the hero where it is. While it carries him, the hero and the camera follow it.
// Every flight keeps to the floor (the hero's own collision, with his hit box): a forced flight (kind 8,
// no landing by key) leaves its room only by an exit, and landing always puts the hero on free ground.
public class Mover extends Actor {
	static final int JUMPS = 3; // take-offs by key 1 per life
	static final int HOP = 36; // how far ahead a hop goes, px, short of the first wall
	static final int LEAP_SPEED = 180; // px per second along a leap
	static final int FLY_SPEED = 120; // px per second when steered
	public int hp; // > 0 while it carries the hero (Crane kinds 1, 9, 11 then test its place)
	public int fixedX, fixedY; // its place << 6
	public int heading; // 0 right, 1 left, 2 up, 3 down
	public boolean enabled; // it answers the arrows (from the end of its leap)
	public int jumpsLeft = JUMPS;
	int destX, destY; // where the leap ends << 6

	public Mover() {
	}

	public void start(int x, int y) {
		PlayerCharacter hero = GameCanvas.hero;
		fixedX = hero.posX;
		fixedY = hero.posY;
		tileX = fixedX >> 6;
		tileY = fixedY >> 6;
		if (x == 0 && y == 0) {
			int dx = hero.dir == 0 ? 1 : hero.dir == 1 ? -1 : 0;
			int dy = hero.dir == 3 ? 1 : hero.dir == 2 ? -1 : 0;
			int d = 0;
			// The hop grows 4 px at a time while the hero's hit box fits, up to 36 px. A wall 20
			// px ahead stops it at 16.
			while (d < HOP && fits(tileX + dx * (d + 4), tileY + dy * (d + 4)))
				d += 4;
			x = tileX + dx * d;
			y = tileY + dy * d;
			// Only hops use up jumps, and the count never drops below 0.
			if (jumpsLeft > 0)
				jumpsLeft--;
		}
		destX = x << 6;
		destY = y << 6;
		// A hop of 0 px keeps the hero's facing, because directionTo returns dir for (0, 0).
		heading = hero.directionTo(x - tileX, y - tileY);
		enabled = false;
		// hp > 0 means it is carrying the hero.
		hp = 1;
	}

	// the hero's hit box at (x, y) is on the map and on no solid tile
	static boolean fits(int x, int y) {
		short[] p = GameCanvas.hero.params;
		// The map is in pixels, 12 per tile.
		return x + p[2] >= 0 && y + p[3] >= 0 && x + p[4] <= GameCanvas.mapWidthTiles * 12
				&& y + p[5] <= GameCanvas.mapHeightTiles * 12
				&& GameCanvas.findFreeTile(x + p[2], y + p[3], p[4] - p[2], p[5] - p[3], 1) == null;
	}

	// moves from the hero's place toward the leap's end; true on arrival
	public boolean advance(int elapsed, int heroPosX, int heroPosY) {
		int dx = destX - heroPosX;
		int dy = destY - heroPosY;
		int longest = Math.max(Math.abs(dx), Math.abs(dy));
		// Elapsed time is capped at 100 ms, so one frame leaps at most 180 * 100 * 64 / 1000 =
		// 1152, i.e. 18 px.
		int step = LEAP_SPEED * Math.min(elapsed, 100) * 64 / 1000;
		boolean arrived = longest <= step;
		// Movement is scaled by the longer axis. When longest is 0, arrived is true, so this never
		// divides by 0.
		fixedX = arrived ? destX : heroPosX + dx * step / longest;
		fixedY = arrived ? destY : heroPosY + dy * step / longest;
		tileX = fixedX >> 6;
		tileY = fixedY >> 6;
		enabled = arrived;
		return arrived;
	}

	// arrows (dx, dy in -1..1) turn it; with glide it keeps going along its heading when none is held
	public void steer(int elapsed, int dx, int dy, boolean glide) {
		if (!enabled)
			return;
		if (dx != 0 || dy != 0)
			heading = dx > 0 ? 0 : dx < 0 ? 1 : dy < 0 ? 2 : 3;
		else if (glide) {
			dx = heading == 0 ? 1 : heading == 1 ? -1 : 0;
			dy = heading == 3 ? 1 : heading == 2 ? -1 : 0;
		}
		int step = FLY_SPEED * Math.min(elapsed, 40) * 64 / 1000; // at most 4.8 px: no tunnelling through walls
		int nx = fixedX + dx * step;
		int ny = fixedY + dy * step;
		short[] p = GameCanvas.hero.params;
		// whole pixels go through the hero's own collision (which slides him round corners)
		Point m = GameCanvas.resolveCollision(tileX, tileY, p[2], p[3], p[4], p[5], (nx >> 6) - tileX, (ny >> 6) - tileY);
		// If collision shortened the move, the place snaps to the whole pixel, so sub-pixel
		// remainders cannot creep into a wall.
		if (m.x != (nx >> 6) - tileX)
			nx = tileX + m.x << 6;
		if (m.y != (ny >> 6) - tileY)
			ny = tileY + m.y << 6;
		// The clamp keeps the hero's hit box on the map.
		fixedX = Math.max(-p[2] << 6, Math.min(nx, GameCanvas.mapWidthTiles * 12 - p[4] << 6));
		fixedY = Math.max(-p[3] << 6, Math.min(ny, GameCanvas.mapHeightTiles * 12 - p[5] << 6));
		tileX = fixedX >> 6;
		tileY = fixedY >> 6;
	}

	// once a frame while he rides: the hero sits on it, facing its way, and the camera follows
	public void update() {
		PlayerCharacter hero = GameCanvas.hero;
		// far is taken before the hero is moved; once moved, the distance would always be 0.
		boolean far = Math.abs(hero.tileX - (fixedX >> 6)) > GameCanvas.viewWidth >> 1
				|| Math.abs(hero.tileY - (fixedY >> 6)) > GameCanvas.viewHeight >> 1;
		tileX = fixedX >> 6;
		tileY = fixedY >> 6;
		hero.posX = fixedX;
		hero.posY = fixedY;
		hero.tileX = tileX;
		hero.tileY = tileY;
		hero.dir = (byte) heading;
		// setAnim restarts the frame, so it is only called on a change of heading.
		if (hero.currentAnim != hero.params[8] + heading)
			hero.setAnim(hero.params[8] + heading);
		GameCanvas.focusPlayer(hero, far); // far: moved by an exit, the camera jumps with it
	}

	// the hero got off (PlayerCharacter.stopRiding): it carries nobody; outside level 2 (where he
	// rides on and key 1 takes off again) the ride is over
	public void land() {
		hp = 0;
		enabled = false;
		if (GameCanvas.worldType != 1)
			GameCanvas.hero.riding = false;
	}

	public void reset() {
		hp = 0;
		enabled = false;
		// A reset gives back all three take-offs.
		jumpsLeft = JUMPS;
	}

	// drawn in the hero's slot of the y-sorted list, under him: its shadow, then the flapping mount
	public void render() {
		int s = GameCanvas.hero.state;
		// It is drawn only while the hero is in a riding state: 24, 26 or 32.
		if (hp <= 0 || s != 24 && s != 26 && s != 32 || GameCanvas.spriteSheet == null)
			return;
		Graphics g = GameCanvas.screenGraphics;
		int x = tileX - GameCanvas.camX;
		int y = tileY - GameCanvas.camY;
		g.setClip(0, 0, 132, 176);
		GameCanvas.spriteSheet.drawFrame(46, g, x, y + 12); // on the ground below
		GameCanvas.spriteSheet.drawAnimation(8, -1, g, x, y + 3); // under his feet
	}
}
