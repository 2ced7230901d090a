import java.util.Vector;

// Actor group 5: a patrol that walks its route and catches the hero it sees (worlds 0-4), a walker that
// scenes send along its route, or a fighter that casts at the hero (worlds 5, 6; id 11 is the buddy).
// States: 0 active (patrol; fighter waiting to be on screen), 1 dormant, 2 scene walk (fighters: fight),
// 3 alarm, 4 scene walk done, 7 to an item, 8 busy with it, 9 back, 17 beaten/gone, 18 cast, 19 hurt,
// 20 falling; world 6: 21 entering along the route, 22 buddy carrying off, 23 carried, 24 buddy flying to it.
// params: [7] alarm ms (patrols) or ms between casts, [9] pause at a route's end; animation bases (+ facing):
// [17] walk, [18] stand, [19] alarm/cast, [20] busy, [23] hurt, [24] fall.
public class Enemy extends Sprite {
	private static final int ITEM_TIME = 4000;
	private static final int REACH = 14;
	private static final int FIGHT_GAP = 48;
	/**
	 * Clamped at the cast: levels below 0 cast Stupefy, and levels above 2 cast Incendio.
	 */
	private static final byte[] SPELLS = { 1, 5, 2 }; // attack kind cast at levels 0-2: Stupefy, Petrificus, Incendio

	public Route path;
	public int pathIndex, waypoint, firstWaypoint; // route point walked to; end of a scene walk; end of the next one
	public boolean alerted, targetable, grabbed, moving, onScreen;
	public Sprite carried;
	public int level, dx, dy;
	public short speed, dirRange;
	public byte variant, flagD; // flagD: the level record's spare byte
	private int fx, fy, step, timer, lastHp, backX, backY;
	private Sprite item;

	public Enemy(int x, int y, int dir) {
		super(x, y, dir, 5);
	}

	public void reset() {
		super.reset();
		// A beaten enemy keeps 0 hp across a reset, so it is not counted again.
		if (state == 17)
			hp = 0;
		// fx and fy hold the place in 1/64 px, so slow speeds still move it between whole pixels.
		fx = (backX = tileX) << 6;
		fy = (backY = tileY) << 6;
		path = null;
		pathIndex = timer = dx = dy = 0;
		step = 1;
		lastHp = hp;
		level = variant;
		alerted = targetable = grabbed = false;
		carried = item = null;
	}

	public boolean isAvailable() {
		return carried == null && state != 1 && state != 17;
	}

	public void render() {
		if (state != 17 && state != 1) // beaten or dormant: not there
			super.render();
	}

	public void updateState(int delta) {
		if (state == 17 || GameCanvas.inBattle)
			return;
		// tileX or tileY changed from outside (a carrier, a scene) wins over the fixed point.
		// Otherwise the sub-pixel part is kept.
		if (fx >> 6 != tileX)
			fx = tileX << 6;
		if (fy >> 6 != tileY)
			fy = tileY << 6;
		if (path == null)
			findPath();
		dx = dy = 0;
		int id = params[1];
		// The buddy (id 11) never falls.
		if (hp <= 0 && state != 20 && id != 11) {
			state = 20;
			setAnim(params[24] + animOffset());
		}
		boolean battle = GameCanvas.worldType >= 5;
		boolean fighter = battle && (id == 2 || id == 3 || id == 4 || id == 12 || id == 21);
		targetable = fighter && onScreen && hp > 0 && !grabbed;
		// A hurt only interrupts a fight or a cast. Walking or carried enemies lose hp without the
		// hurt animation.
		if (hp < lastHp && (state == 2 || state == 18)) {
			state = 19;
			setAnim(params[23] + animOffset());
		}
		lastHp = hp;
		int anim = -1;
		PlayerCharacter h = GameCanvas.hero;
		switch (state) {
		case 0:
		case 2:
			if (id == 11) {
				if (carried != null) {
					((Enemy) carried).grabbed = true;
					state = 24;
				}
			} else if (fighter) {
				if (state == 2)
					fight(delta);
				else if (!grabbed && GameCanvas.worldType == 6 && moving && path != null)
					state = 21;
				else if (!grabbed && onScreen) {
					timer = params[7];
					state = 2;
				}
			} else if (state == 0)
				patrol(delta, !battle);
			else if (path == null || walkRoute(waypoint, delta)) {
				state = 4;
				if (path != null)
					firstWaypoint = pathIndex == 0 ? path.count - 1 : 0;
			}
			break;
		case 3:
			dir = directionTo(h.tileX - tileX, h.tileY - tileY);
			anim = params[19];
			// When the alarm runs out, a hero who can no longer be caught is let go. Otherwise he
			// loses all his hp.
			if ((timer -= delta) <= 0 && !canCatch())
				state = 0;
			else if (timer <= 0 && !h.invulnerable) {
				if (h.caught)
					GameCanvas.statCounters[15]++;
				h.takeDamage(h.hp);
			}
			break;
		case 7:
			// It stands 10 px beside the item, on the side it comes from. A speed of 0 walks at 40
			// px/s.
			if (moveTo(item.tileX + (tileX < item.tileX ? -10 : 10), item.tileY, speed > 0 ? speed : 40, delta)) {
				dir = directionTo(item.tileX - tileX, item.tileY - tileY);
				timer = ITEM_TIME;
				state = 8;
			}
			break;
		case 8:
			anim = params[20];
			if ((timer -= delta) <= 0) {
				GameCanvas.removeListener(item, item.kind);
				GameCanvas.statCounters[7]++;
				item = null;
				state = 9;
			}
			break;
		case 9:
			if (!battle && canCatch())
				alarm();
			else if (moveTo(backX, backY, speed > 0 ? speed : 40, delta))
				state = 0;
			break;
		case 18:
			dir = directionTo(h.tileX - tileX, h.tileY - tileY);
			playAnim(params[19] + animOffset(), delta, false);
			if (isAnimDone()) {
				Effect e = (Effect) GameCanvas.createActor(64);
				// The spell goes to the hero, and the next cast waits params[7] plus a random
				// extra.
				e.launch(tileX, tileY + params[6] / 2, h, SPELLS[level < 0 ? 0 : level > 2 ? 2 : level], -1, -1);
				timer = params[7] + GameCanvas.rd(0, params[7]);
				state = 2;
			}
			// Returning skips the shared playAnim below, which would switch to walk or stand and
			// restart the cast.
			return;
		case 19:
		case 20:
			playAnim(params[state == 19 ? 23 : 24] + animOffset(), delta, false);
			if (isAnimDone())
				state = (byte) (state == 19 ? 2 : 17);
			return;
		case 21:
			// In world 6 fighters first walk to the route's last point, then start fighting.
			if (path == null || walkRoute(path.count - 1, delta)) {
				timer = params[7];
				state = 2;
			}
			break;
		case 23:
			anim = params[23];
			break;
		case 22:
		case 24:
			if (carried == null) {
				state = 0;
				break;
			}
			// While carrying, it heads for the route's last point, or its spawn place when it has
			// no route.
			int tx = state == 24 ? carried.tileX : path != null ? path.points[path.count - 1].x : spawnX;
			int ty = state == 24 ? carried.tileY : path != null ? path.points[path.count - 1].y : spawnY;
			boolean there = moveTo(tx, ty, speed, delta);
			if (state == 24) {
				if (there) {
					carried.state = 23;
					state = 22;
				}
				break;
			}
			carried.tileX = tileX;
			carried.tileY = tileY + 1;
			if (there) {
				// Carried off counts the same as beaten (statCounters[13]). The hero also drops it
				// as his target.
				carried.hp = 0;
				carried.state = 17;
				GameCanvas.statCounters[13]++;
				if (h.target == carried)
					h.target = null;
				carried = null;
				state = 0;
			}
			break;
		}
		if (anim < 0)
			anim = dx != 0 || dy != 0 ? params[17] : params[18];
		playAnim(anim + animOffset(), delta);
	}

	// the route is the first link to group 4; the walk starts at its nearest point
	private void findPath() {
		// Walking the links backwards lets the first link to group 4 win.
		for (int i = links == null ? -1 : links.length - 1; i >= 0; i--)
			if (links[i] >> 16 == 4)
				path = (Route) GameCanvas.actorGroups[4][links[i] & 0xffff];
		// A route with no points is treated as none.
		if (path == null || path.count == 0) {
			path = null;
			return;
		}
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < path.count; i++) {
			int d = Math.abs(path.points[i].x - tileX) + Math.abs(path.points[i].y - tileY);
			if (d < best) {
				best = d;
				pathIndex = i;
			}
		}
		// The walk heads for the far end: from the last point it heads for point 0, from any other
		// point for the last.
		firstWaypoint = waypoint = pathIndex == path.count - 1 ? 0 : path.count - 1;
	}

	// walks the route point by point towards point `end`; true when standing on it
	private boolean walkRoute(int end, int delta) {
		Point p = path.points[pathIndex];
		if (!moveTo(p.x, p.y, speed, delta))
			return false;
		if (pathIndex == end)
			return true;
		pathIndex += pathIndex < end ? 1 : -1;
		return false;
	}

	// moves at v pixels per second (fixed point << 6) and faces the way; true when there
	private boolean moveTo(int x, int y, int v, int delta) {
		int ddx = (x << 6) - fx;
		int ddy = (y << 6) - fy;
		int ax = Math.abs(ddx);
		int ay = Math.abs(ddy);
		// Octagonal distance is max + min/2. For 3 and 4 px this gives 5.5 against a true 5, so it
		// never undershoots.
		int len = ax > ay ? ax + (ay >> 1) : ay + (ax >> 1);
		// The step is in 1/64 px. For example, 40 px/s over 50 ms gives 40 * 50 * 64 / 1000 = 128,
		// i.e. 2 px.
		int move = (v * delta << 6) / 1000;
		// Within one step it snaps onto the target instead of overshooting.
		if (len <= move) {
			fx = x << 6;
			fy = y << 6;
		} else if (move > 0) {
			// The long product keeps ddx * move from overflowing int on long distances.
			fx += (int) ((long) ddx * move / len);
			fy += (int) ((long) ddy * move / len);
			dx = ddx >> 6;
			dy = ddy >> 6;
			dir = directionTo(ddx, ddy);
		}
		tileX = fx >> 6;
		tileY = fy >> 6;
		return len <= move;
	}

	private void patrol(int delta, boolean watch) {
		// It stands still and sees nothing while a dialogue is open or the hero is frozen.
		if (watch && (GameCanvas.isTalking() || GameCanvas.hero.frozen))
			return;
		if (watch && canCatch())
			alarm();
		else if (watch && noticeItem())
			state = 7;
		else if (timer > 0)
			timer -= delta;
		else if (moving && path != null && path.count > 1 && walkRoute(pathIndex, delta)) {
			if (path.looping)
				pathIndex = (pathIndex + 1) % path.count;
			else {
				// At an end of a back-and-forth route it turns and pauses params[9] ms. For
				// example, count 4, index 3, step 1 gives step -1 and index 2.
				if (pathIndex + step < 0 || pathIndex + step >= path.count) {
					step = -step;
					timer = params[9];
				}
				pathIndex += step;
			}
		}
	}

	private void alarm() {
		GameCanvas.statCounters[9]++;
		alerted = true;
		timer = params[7];
		state = 3;
	}

	// the hero, on foot, not hidden, not in cover (checkBlocked's icon; in 22-23 it is a box's), not in a cut-scene:
	// in sight or within reach (or the chase's walker is at him)
	private boolean canCatch() {
		PlayerCharacter h = GameCanvas.hero;
		if (h.hidden || h.hp <= 0 || h.frozen || h.state >= 24 && h.state <= 26 || GameCanvas.cameraLocked
				|| GameCanvas.chaseMode || GameCanvas.isTalking() || h.showIcon && h.state != 22 && h.state != 23)
			return false;
		// A walker with id 1 at its route's last point catches an already caught hero at any
		// distance.
		if (h.caught && params[1] == 1 && path != null && pathIndex == path.count - 1)
			return true;
		// REACH is a box of ±13 px on each axis. Beyond it, only sight catches.
		return Math.abs(h.tileX - tileX) < REACH && Math.abs(h.tileY - tileY) < REACH || sees(h.tileX, h.tileY);
	}

	// a cone of dirRange pixels in the facing; solid tiles between block it
	private boolean sees(int x, int y) {
		int ax = x - tileX;
		int ay = y - tileY;
		int along = dir == 0 ? ax : dir == 1 ? -ax : dir == 2 ? -ay : ay;
		// The cone's half width grows as 8 + along/2. At 40 px ahead it covers 28 px to either
		// side.
		if (along < 0 || along > dirRange || Math.abs(dir < 2 ? ay : ax) > 8 + (along >> 1))
			return false;
		// Sight is sampled about every 6 px. Under 12 px n is at most 1, so no tile is checked and
		// nothing blocks.
		int n = (Math.abs(ax) + Math.abs(ay)) / 6;
		for (int i = 1; i < n; i++)
			if (GameCanvas.findFreeTile(tileX + ax * i / n, tileY + ay * i / n, 1, 1, 1) != null)
				return false;
		return true;
	}

	// an item of the kind this enemy cares for (67: ids 0 and 8, 68: id 1), lying in sight
	private boolean noticeItem() {
		int id = params[1];
		int k = id == 0 || id == 8 ? 67 : id == 1 ? 68 : 0;
		Vector list;
		if (k == 0 || GameCanvas.eventListeners == null
				|| (list = (Vector) GameCanvas.eventListeners.get(new Integer(k))) == null)
			return false;
		for (int i = 0; i < list.size(); i++) {
			Sprite s = (Sprite) list.elementAt(i);
			// hp 1 marks an item lying there. Setting it to 0 claims it, so no other enemy goes
			// for the same one.
			if (s.hp == 1 && sees(s.tileX, s.tileY)) {
				s.hp = 0;
				item = s;
				// This is the place state 9 walks back to.
				backX = tileX;
				backY = tileY;
				return true;
			}
		}
		return false;
	}

	// keeps FIGHT_GAP pixels beside the hero (and at most half that above or below), facing him, and casts now and then
	// while on screen
	private void fight(int delta) {
		if (grabbed)
			return;
		PlayerCharacter h = GameCanvas.hero;
		int gx = h.tileX + (tileX < h.tileX ? -FIGHT_GAP : FIGHT_GAP);
		// The vertical offset is clamped to ±24 px.
		int gy = h.tileY + Math.max(-FIGHT_GAP / 2, Math.min(FIGHT_GAP / 2, tileY - h.tileY)); // side by side, not on top of each other
		// Within 4 px of its spot it holds still rather than jittering.
		if (Math.abs(gx - tileX) > 4 || Math.abs(gy - tileY) > 4) {
			int ox = fx;
			int oy = fy;
			moveTo(gx, gy, speed, delta);
			// If the hit box at the new place touches a solid tile, the move is undone and it
			// stands.
			if (GameCanvas.findFreeTile(tileX + params[2], tileY + params[3], params[4] - params[2],
					params[5] - params[3], 1) != null) {
				tileX = (fx = ox) >> 6;
				tileY = (fy = oy) >> 6;
				dx = dy = 0;
			}
		}
		dir = directionTo(h.tileX - tileX, h.tileY - tileY);
		if ((timer -= delta) <= 0 && onScreen && h.hp > 0 && !GameCanvas.isTalking()) {
			state = 18;
			setAnim(params[19] + animOffset());
		}
	}
}
