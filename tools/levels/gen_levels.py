#!/usr/bin/env python3
"""Writes src/main/resources/level1.bin .. level7.bin (the format GameCanvas.loadLevel reads).
Run: python3 tools/levels/gen_levels.py   (README.md next to it describes each level)."""
import os
import struct

# map characters -> (layer-1 tile, layer-2 tile, solid, cover); tiles of tileset.png, 255 = empty
TILES = {'.': (0, 255, 0, 0), '#': (1, 255, 1, 0), '*': (0, 2, 0, 1), ',': (3, 255, 0, 0),
         '~': (4, 255, 1, 0), 'D': (5, 255, 1, 0), '_': (6, 255, 0, 0), '=': (7, 255, 0, 0),
         'S': (8, 255, 1, 0), 'C': (9, 255, 1, 0), 'X': (10, 255, 1, 0)}
C, R, E, B = 2 << 16, 4 << 16, 5 << 16, 8 << 16  # link groups: cranes, routes, enemies, bouncer


def px(t):  # centre of tile t, in pixels (t may be a half tile)
    return int(t * 12 + 6)


def feet(t):  # y of a standing actor's feet in tile row t
    return t * 12 + 3


class Level:
    def __init__(self, world, rows):
        self.world, self.rows = world, rows
        self.w, self.h = len(rows[0]), len(rows)
        assert all(len(r) == self.w for r in rows), [len(r) for r in rows]
        self.cranes, self.enemies, self.routes, self.bouncers = [], [], [], []

    def start(self, tx, ty, facing):
        self.hero = (px(tx), feet(ty), facing)

    def crane(self, kind, x, y, w=1, h=1, tx=0, ty=0, amt=0, var=0, state=0, one=1, face=0, links=()):
        """A trigger whose zone covers tiles x..x+w-1, y..y+h-1 (the crane stands in the first tile's centre)."""
        self.cranes.append([kind, x, y, w, h, state, one, tx, ty, amt, var, face, list(links)])
        return C | len(self.cranes) - 1

    def route(self, pts, loop=1):  # points in tiles -> pixels (centre, feet)
        self.routes.append((loop, [(px(x), feet(y)) for x, y in pts]))
        return R | len(self.routes) - 1

    def enemy(self, sprite, x, y, state=0, path=None, loop=1, moving=1, speed=30, var=0, sight=60, face=0):
        links = [self.route(path, loop)] if path else []
        if path:
            x, y = path[0]
        self.enemies.append((px(x), feet(y), face, sprite, state, moving if path else 0, speed, var, sight, links))
        return E | len(self.enemies) - 1

    def bouncer(self, x, y, d, links=()):  # links: fired when the hero pushes it home (none: the chase's)
        self.bouncers.append((px(x), feet(y), d, list(links)))
        return B | len(self.bouncers) - 1

    def pack(self):
        kinds = sorted(set(''.join(self.rows)), key=lambda ch: list(TILES).index(ch))
        flags = [t[0] | t[1] << 8 | 255 << 16 | t[2] << 24 | t[3] << 25 for t in (TILES[k] for k in kinds)]
        out = struct.pack('<BBh', self.w, self.h, len(flags)) + b''.join(struct.pack('<I', f) for f in flags)
        out += bytes(kinds.index(ch) for row in self.rows for ch in row)  # tile indices (< 256)
        out += bytes((self.w * self.h + 3) // 4)  # their 2 high bits: all 0
        links = lambda ls: struct.pack('<b', len(ls)) + b''.join(struct.pack('<i', l) for l in ls)
        groups = [[] for _ in range(9)]
        x, y, f = self.hero
        groups[0].append(struct.pack('<hhBb', x, y, f, 0) + links([]))
        for k, x, y, w, h, st, one, tx, ty, amt, var, face, ls in self.cranes:
            groups[2].append(struct.pack('<hhbbbhhhhbbiiii', px(x), px(y), face, k, st, -6, -6, w * 12 - 7,
                                         h * 12 - 7, one, 0, tx, ty, amt, var) + links(ls))
        for loop, pts in self.routes:
            groups[4].append(struct.pack('<bb', loop, len(pts)) + b''.join(struct.pack('<hh', *p) for p in pts)
                             + links([]))
        for x, y, face, spr, st, mov, spd, var, sight, ls in self.enemies:
            groups[5].append(struct.pack('<hhbbbbhbhhb', x, y, face, spr, st, mov, spd, var, 0, sight, 0) + links(ls))
        for x, y, d, ls in self.bouncers:
            groups[8].append(struct.pack('<hhbbbbb', x, y, d, d, 0, 0, 0) + links(ls))
        out += struct.pack('<h', len(groups))
        for g in groups:
            out += struct.pack('<h', len(g)) + b''.join(g)
        return out


def look(lv, tx, ty):  # camera top-left that centres tile (tx, ty), kept inside the map
    return (max(1, min(px(tx) - 66, lv.w * 12 - 132)), max(1, min(px(ty) - 88, lv.h * 12 - 176)))


def door(lv, x, y, pocket, state=2):  # kind 15: the hero at (x, y) opens the door tile at (x + 1, y)
    return lv.crane(15, x, y, 2, 1, pocket[0] * 12, pocket[1] * 12, px(x + 1), px(y), state=state, one=0)


def checkpoint(lv, n, x, y, w, h, speaker, text):
    # kind 5 (targetX n: the code saves when n == hero.checkpointIndex + 1, which starts at -1, so 0 first);
    # its kind-14 line is run by the checkpoint only: disabled, its zone on the map's corner wall
    speech = lv.crane(14, 0, 0, 1, 1, speaker, text, -1, 0, state=2)
    return lv.crane(5, x, y, w, h, n, links=[speech])


# ---------------------------------------------------------------- level 1: world 0, a duel (easy)
l1 = Level(0, [
    "############################",
    "############################",
    "############################",
    "#.......#.............#....#",
    "#.......#.............#....#",
    "#.......#.............#,,,,#",
    "#.......#....=====....#,,,,#",
    "#.....................#,,,,#",
    "#.....................D,,,,#",
    "#.....................#,,,,#",
    "#.......#....=====....#,,,,#",
    "#.......#.............#,,,,#",
    "#.......#.............#....#",
    "#.......#.............#....#",
    "#.......#.............#....#",
    "############################",
    "#..#########################",
    "############################"])
l1.start(3, 8, 0)
l1.crane(4, 2, 7, 3, 3, 0, 1, 179)                      # first words: queueLine(speaker 1, 179 "Follow me!")
l1.crane(14, 6, 1, 1, 14, 2, 182, 30, 0)                # speech on entry (Ron), timed 3 s
l1.crane(4, 8, 7, 1, 3, 1, 0)                           # dialogue 0 (with a hint line)
cx, cy = look(l1, 22, 8)
l1.crane(2, 9, 1, 2, 14, cx, cy, 1500, 3)               # camera look at the door, dialogue 3 (the duel opens it)
checkpoint(l1, 0, 11, 1, 2, 14, 21, 166)                # "Checkpoint", no speaker
d1 = door(l1, 21, 8, (1, 16))
l1.crane(18, 13, 1, 2, 14, 5, 0, 300, 1, one=0, links=[d1])  # duel: opponent 5, easy; the win arms the door
l1.crane(10, 17, 3, tx=1, ty=1)                         # items: one of each kind
l1.crane(10, 17, 12, tx=1)
l1.crane(4, 23, 1, 2, 14, 0, 1, 180)                    # message behind the door (Hermione: well done)
l1.crane(3, 25, 1, 2, 14)                               # level end

# ---------------------------------------------------------------- level 2: world 1, flight
l2 = Level(1, [
    "################################",
    "################################",
    "################################",
    "#........#..........#..........#",
    "#........#..........#..........#",
    "#........#...~~~....#..........#",
    "#........#...~~~....#..........#",
    "###...####...~~~....#..........#",
    "#........#..........#..........#",
    "#....__..#..........#..........#",
    "#....__..#..........#########D##",
    "#...................#..........#",
    "#..............~~~..#...===....#",
    "#..............~~~..#...===....#",
    "#........#..........#...===....#",
    "#........#..........#...===....#",
    "#********#..........#..........#",
    "################################",
    "#.##############################",
    "#.##############################"])
l2.start(3, 3, 3)
l2.crane(4, 2, 2, 3, 3, 0, 3, 177)                      # first words (Neville): stay out of the guards' sight
l2.crane(14, 1, 6, 8, 1, 3, 171, -1, 0x10000)           # speech on entry (panel at the top): someone is coming
checkpoint(l2, 0, 1, 8, 8, 1, 21, 166)
l2.enemy(1, 0, 0, path=[(2, 15), (7, 15)], sight=48)    # the caretaker walks the launch room's floor
d2 = l2.crane(15, 29, 9, 1, 2, 1 * 12, 18 * 12, px(29), px(10), state=2, one=0)  # door (29, 10), from (29, 9); pocket (1, 18..19)
l2.crane(4, 5, 9, 2, 2, 1, 8)                           # dialogue 8 (the thestrals) as the hero steps on the pad
l2.crane(8, 5, 9, 2, 2, px(12), feet(12))               # leap onto the mount: flight from (12, 12)
l2.crane(11, 11, 3, 5, 6, 1, 2000, px(17), px(2))       # timed zone while flying: arrow towards the gate
l2.crane(1, 17, 1, 3, 3, px(24), feet(4), 1)            # gate (exit with amount 1): mount to (24, 4)
l2.crane(9, 26, 1, 5, 8, amt=9, links=[d2])             # end of flight: dialogue 9 (we're down); arms the door
l2.crane(3, 24, 12, 3, 4)                               # level end (carpet)

# ---------------------------------------------------------------- level 3: world 2, scene + duel (normal)
l3 = Level(2, [
    "################################",
    "################################",
    "################################",
    "#.......#...........#..........#",
    "#...................#..........#",
    "#...................#..........#",
    "#..................S#..........#",
    "#.......#...........#..........#",
    "#.......#...........X====......#",
    "#.......#...........X====......#",
    "###...###...........#..........#",
    "###...###...........#..........#",
    "###...###...........#..........#",
    "###,,,###...........#..........#",
    "###,,,###...........#..........#",
    "###,,,###...........#..........#",
    "###,,,###...........#..........#",
    "#.##############################",
    "#.##############################",
    "################################"])
l3.start(2, 3, 0)
l3.crane(4, 1, 2, 3, 3, 0, 4, 170)                      # first words (Ginny): find the way out
tour = l3.route([(4, 3), (14, 8), (19, 8), (26, 8), (4, 3)], 0)
l3.crane(19, 1, 1, 4, 5, links=[tour])                  # camera tour along route 0, back where it starts (at the top)
l3.crane(0, 3, 11, 3, 2, px(4), feet(7), 13, one=0)     # walk-to: the corridor south pushes back, dialogue 13 (Hagrid)
l3.crane(14, 7, 1, 1, 9, 4, 171, 30, 0)                 # speech on entry, timed
w1 = l3.enemy(1, 0, 0, 1, [(15, 3), (15, 7)], 0, 0, sight=0)   # scene walkers: dormant until the scene
w7 = l3.enemy(7, 0, 0, 1, [(18, 3), (18, 12)], 0, 0, sight=0)
w8 = l3.enemy(8, 18, 15, 1, sight=0)
sx, sy = look(l3, 14, 8)
l3.crane(16, 12, 1, 2, 16, sx, sy, 4, one=0, links=[w1, w7, w8])  # scene: dialogues 4, 5, 6, duel with 7
p3 = l3.crane(13, 20, 8, 1, 2, 1 * 12, 17 * 12)         # passage: swaps (20, 8..9) with the pocket (1, 17..18)
l3.crane(4, 18, 5, 2, 3, 0, 4, 173)                     # at the statue: "Press 5 beside the statue ..."
l3.crane(13, 18, 5, 2, 3, 0, 0, px(19), px(6), one=0, links=[p3])  # the statue box: fire opens it for 5 s
checkpoint(l3, 0, 21.5, 1, 1, 16, 21, 166)             # from x 258: the restarted hero is clear of the wall
l3.crane(18, 22, 1, 2, 16, 6, 0, 300, 2, one=0)         # duel: opponent 6, normal
l3.crane(4, 25, 1, 2, 16, 1, 7)                         # dialogue 7
l3.crane(3, 28, 1, 3, 16)                               # level end

# ---------------------------------------------------------------- level 4: world 3, Ron, patrols
l4 = Level(3, [
    "##################################",
    "##################################",
    "##################################",
    "#....###################.........#",
    "########################.........#",
    "#.........##############.........#",
    "#.........##############.........#",
    "#.........##############.........#",
    "#.........####################..##",
    "#.........#............#.........#",
    "#.........#............#.........#",
    "#.........D............#.........#",
    "#.........#............#.........#",
    "#.........#************#.........#",
    "#.........##############.........#",
    "#.........##############.........#",
    "#.........##############.........#",
    "############..####################",
    "##################################"])
l4.start(1, 3, 100)                                     # facing 100: starts hidden (in the alcove)
l4.crane(4, 1, 3, 2, 1, 0, 2, 177)                      # first words (Ron): stay out of the guards' sight
l4.crane(1, 4, 3, 1, 1, px(3), feet(6), 0, 1, face=3)   # exit variant 1: out of the alcove, no longer hidden
note = l4.crane(4, 1, 4, 9, 13, 1, 1, state=2)          # dialogue 1 (Ron: the cloak; hint), armed by the cloak
l4.crane(10, 7, 8, tx=1, amt=1, links=[note])           # the cloak (and one item 68)
l4.crane(4, 11, 9, 2, 5, 1, 6)                          # dialogue 6 (use the cloak)
l4.enemy(0, 0, 0, path=[(13, 11), (19, 11)], loop=0)    # Snape patrols the corridor
l4.crane(1, 21, 9, 2, 5, px(25), feet(4), 0, 3)         # exit variant 3 (portrait): to (25, 4), cloak lost
checkpoint(l4, 0, 26, 1, 1, 7, 21, 166)                # column 26: after the portrait's arrival (25, 4), before the chase
bo = l4.bouncer(30, 6, 2)                               # the chase pushes it up 4 px a hit (24 px in all), in view
filch = l4.enemy(1, 0, 0, 1, [(31, 15), (31, 9), (31, 6), (29, 4)], 0, 0, 40)
l4.crane(6, 27, 1, 2, 7, 0, links=[bo, filch])          # chase: 6 hits in 15 s, or the caretaker comes
d4 = door(l4, 9, 11, (12, 17))                          # the door to the corridor, armed by the block
l4.bouncer(9, 11, 3, [d4])                              # the block before it: a round pushes it down 24 px, home arms the door
checkpoint(l4, 1, 29, 9, 4, 2, 21, 166)
hint = l4.crane(4, 25, 9, 1, 1, 0, 1, 165, state=2)     # "Put an item down ...", armed by the items
l4.crane(10, 25, 9, tx=1, ty=2, links=[hint])           # items: one 68, two 67
l4.enemy(8, 0, 0, path=[(25, 12), (31, 12)], loop=0)    # Umbridge patrols row 12
l4.crane(3, 24, 15, 4, 2)                               # level end

# ---------------------------------------------------------------- level 5: world 4, the potion
l5 = Level(4, [
    "################################",
    "################################",
    "################################",
    "#........###########........#..#",
    "#........###########........#..#",
    "#........###########........#..#",
    "#........###########........#..#",
    "#........###########........#..#",
    "###...##############.....C..D..#",
    "#..................#........#..#",
    "#..................#........#..#",
    "#..................#........#..#",
    "#...........................#..#",
    "#...........................#..#",
    "#..................#........#..#",
    "#..................#........#..#",
    "#..................#........#..#",
    "################################",
    "#..#############################",
    "################################"])
l5.start(3, 3, 3)
l5.crane(4, 2, 2, 3, 3, 0, 1, 172)                      # first words (Hermione): press 1 to jump
l5.crane(10, 6, 3, tx=2, ty=1)                          # items: two 68 (caretaker), one 67 (Snape)
l5.crane(4, 1, 7, 8, 1, 1, 2)                           # dialogue 2 (a guard; hint: items distract guards)
checkpoint(l5, 0, 1, 4, 8, 1, 1, 177)                   # Hermione: stay out of the guards' sight (Snape sees 60 px)
l5.enemy(0, 0, 0, path=[(6, 10), (15, 10), (15, 15), (6, 15)])  # Snape walks a loop
l5.enemy(1, 0, 0, path=[(17, 10), (17, 15)], loop=0, sight=48)  # the caretaker guards the way east
l5.crane(4, 20, 1, 1, 16, 1, 10)                        # dialogue 10 (Snape: brew it in thirty seconds)
checkpoint(l5, 1, 21, 1, 1, 16, 21, 166)
d5 = door(l5, 27, 8, (1, 18))
done = l5.crane(4, 22, 1, 2, 16, 1, 11, state=2)        # dialogue 11 (it worked!), armed by the potion
l5.crane(17, 22, 1, 2, 16, one=0, links=[d5, done])     # potion countdown: done in 30 s arms the door
l5.crane(3, 29, 1, 2, 16)                               # level end

# ---------------------------------------------------------------- level 6: world 5, battle
l6 = Level(5, [
    "##############################",
    "##############################",
    "##############################",
    "#......#.........S...........#",
    "#......#.....................#",
    "#......#.....................#",
    "#............................#",
    "#............................#",
    "#...........S................#",
    "#............................#",
    "#............................#",
    "#......#.....................#",
    "#......#.........S...........#",
    "#......#.....................#",
    "#......#.....................#",
    "#......#.................==..#",
    "#......#.................==..#",
    "##############################"])
l6.start(3, 8, 0)
l6.crane(4, 2, 7, 3, 3, 20, 0, 0, 1)                    # variant 1: the timed spell line (2 s)
l6.crane(14, 7, 6, 1, 5, 6, 179, -1, 0)                 # speech on entry
checkpoint(l6, 0, 8, 1, 2, 16, 6, 180)
l6.enemy(2, 13, 4, var=0, sight=80, face=1)             # Death Eaters (sprite 2: 3 and 4 get Snape's template)
l6.enemy(2, 14, 12, var=1, sight=80, face=1)
l6.enemy(2, 21, 8, var=2, sight=80, face=1)
l6.crane(10, 10, 14, var=25)                            # owls: +25 health
l6.crane(10, 23, 3, var=25)
l6.crane(4, 25, 1, 1, 16, 1, 14)                        # dialogue 14
l6.crane(3, 26, 1, 3, 16)                               # level end

# ---------------------------------------------------------------- level 7: world 6, battle, the buddy
l7 = Level(6, [
    "################################",
    "################################",
    "################################",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#............................._#",
    "#............................._#",
    "#............................._#",
    "#............................._#",
    "#............................._#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "#......#.............#.........#",
    "################################",
    "######################......===#",
    "################################"])
l7.start(3, 8, 0)
l7.crane(4, 2, 7, 3, 3, 0, 7, 181)                      # first words
l7.crane(10, 4, 3, var=25)                              # owl
checkpoint(l7, 0, 8, 1, 2, 16, 7, 182)
de = [l7.enemy(2, 0, 0, 21, [(19, 3), (13, 4)], 0, speed=40, sight=80),          # 21: enters along its route
      l7.enemy(2, 0, 0, 21, [(19, 15), (13, 12)], 0, speed=40, var=1, sight=80),
      l7.enemy(2, 0, 0, 0, [(20, 8), (17, 8)], 0, speed=40, var=1, sight=80)]    # 0 + route: 21 in world 6
l7.enemy(11, 10, 15, speed=60, sight=0)                 # the gargoyle buddy (grabBuddy)
de.append(l7.enemy(21, 27, 8, var=2, sight=80, face=1))  # Bellatrix
l7.crane(4, 22, 1, 2, 16, 1, 12)                        # dialogue 12
l7.crane(10, 23, 14, var=25)                            # owl
l7.crane(1, 30, 6, 1, 5, px(23), feet(18), one=0, links=de)  # exit guarded by the four (state 17): to the alcove
l7.crane(4, 25, 18, 2, 1, 1, 15)                        # dialogue 15
l7.crane(3, 28, 18, 3, 1)                               # level end

if __name__ == '__main__':
    res = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')
    for n, lv in enumerate([l1, l2, l3, l4, l5, l6, l7], 1):
        data = lv.pack()
        with open(os.path.join(res, 'level%d.bin' % n), 'wb') as f:
            f.write(data)
        print('level%d.bin: %dx%d, %d cranes, %d enemies, %d routes, %d bytes'
              % (n, lv.w, lv.h, len(lv.cranes), len(lv.enemies), len(lv.routes), len(data)))
