"""World data: bin/cfg.bin (scene table, animation lists, class table), bin/scs.bin (scene actors and
scene-script groups), bin/map.bin (16-px tile maps) and the scene backdrop bg1.png. Layouts are those
read by GameData.loadConfig, GameData.loadScene and DataLoader.load."""
from common import Out, write, png
import render

# ---------------------------------------------------------------------------------------------
# Class table (cfg.bin): slot -> (name, animation id, class id, class flags). Class flags (classFlags):
# 1 = health bar, the player's melee hits it; 8 = tile collision; 32 = solid (blocks the player).
# Class id 300 is outside GameCanvas.spawnActor's switch: a plain Actor (event actors).
# Record fields: the class GameCanvas.spawnActor makes for the id reads them; animation ids: render.py.

CLASSES = [
    ("player", render.PLAYER_ANIMS[0], 0, 8),
    ("elder", 2, 300, 0),
    ("walker", 2, 300, 0),      # the cutscene actor
    ("door", 13, 300, 0),
    ("smith", 2, 300, 0),
    ("chest", render.CHEST_ANIM, 300, 0),
    ("zone", 15, 300, 0),       # drawn nowhere (not visible, layer -1)
    ("overlay", 14, 2005, 0),   # the death / timer screen actor
]
# class id -> (animation id, class flags), every id of GameCanvas.spawnActor's switch
ENEMIES = {
    # Monster
    1: (12, 0), 3: (8, 0), 7: (15, 8), 108: (12, 0), 204: (8, 0), 213: (12, 32), 705: (12, 0),
    722: (12, 0), 727: (12, 0), 1000: (8, 0), 1002: (6, 0), 2001: (12, 0), 2003: (8, 0), 2006: (2, 0),
    2009: (render.HAZARD_ANIM, 0), 2010: (render.ROCK_ANIM, 8), 2011: (12, 32),
    # CombatUnit: 998 and 5 fly at their animation's speed; 802 gives 2008 its own
    5: (render.SHOT_ANIM, 8), 998: (render.SHOT_ANIM, 8), 2008: (8, 8),
    # FollowerActor
    60: (2, 0), 61: (2, 0), 62: (2, 0),
    # Enemy
    98: (render.WALKER_ANIM, 9), 100: (5, 9), 101: (render.FLYER_ANIM, 1), 801: (7, 1), 802: (7, 1),
    999: (render.HAZARD_ANIM, 0), 2002: (render.HAZARD_ANIM, 0), 2004: (render.HAZARD_ANIM, 0),
    2007: (render.HAZARD_ANIM, 1), 2012: (render.ROAMER_ANIM, 1),
}
for _cid, (_anim, _flags) in sorted(ENEMIES.items()):
    CLASSES.append(("class%d" % _cid, _anim, _cid, _flags))
CLASSES.append(("cue", 15, 2, 0))   # class 2: a cutscene's sound cue (Actor.stepKeyframe)
SLOT = {c[0]: i for i, c in enumerate(CLASSES)}

# every scene loads every actor animation (a scene change releases the others: Animation.releaseUnused)
SCENE_ANIMS = sorted({0, 2, 3, 5, 6, 7, 8, 9, 12, 13, 14, 15, render.DIGIT_ANIM, render.PORTRAIT_ANIM,
                      render.PUBLIC_ANIM, render.SHOT_ANIM, render.WALKER_ANIM,
                      render.ROAMER_ANIM, render.FLYER_ANIM, render.HAZARD_ANIM, render.ROCK_ANIM, render.CHEST_ANIM} | set(render.PLAYER_ANIMS))

# ---------------------------------------------------------------------------------------------
# Scene actors (scs.bin): records of 24 shorts or more. +2 flags: 2 forced spawn only, 4 always
# active, 8 visible, 16 persistent, 32 frozen, 64 clear 2 on despawn. +4 draw layer (-1 none).

FORCED, ACTIVE, VISIBLE, PERSISTENT, FROZEN, REARM = 2, 4, 8, 16, 32, 64
TEMPLATE = ACTIVE | FROZEN      # copied by Actor.spawn; never drawn itself


class Scene:
    def __init__(self, scene_flags):
        self.scene_flags = scene_flags
        self.records = []
        self.groups = []

    def add(self, kind, x, y, box=None, flags=VISIBLE, action=0, frame=0, layer=40, event=-1, attrs=None):
        """Adds a record and returns its scene actor index. box (l, t, r, b) defaults to 48 px
        either side of the feet and 64 px up. attrs: record offset -> value."""
        attrs = attrs or {}
        r = [0] * max([24] + [k + 1 for k in attrs])
        r[0] = SLOT[kind] if kind in SLOT else SLOT["class%d" % kind]
        r[2] = flags
        r[3] = action
        r[4] = layer
        r[5] = event
        r[7] = frame
        r[8], r[9] = x, y
        r[10:14] = box or (x - 48, y - 64, x + 48, y)
        for k, v in attrs.items():
            r[k] = v
        self.records.append(r)
        return len(self.records) - 1

    def template(self, kind, attrs=None):
        return self.add(kind, 0, 0, box=(0, 0, 1, 1), flags=TEMPLATE, layer=-1, attrs=attrs)

    def set(self, index, attrs):
        for k, v in attrs.items():
            self.records[index][k] = v


def drops(*pairs):
    """Record +17..+22: up to three (item, percent) drops of an actor that dies in view (Actor.setAction
    4). One roll serves all three; item 16 is a form pickup (Monster 7: form 1), and the pickup
    animation has actions for items 0-16."""
    a = {}
    for i, (item, percent) in enumerate(pairs):
        a[17 + 2 * i], a[18 + 2 * i] = item + 1, percent
    return a


def walker98(*pairs):
    """Enemy 98: type, idle/walk ticks, idle/chase/roam % (cumulative), revive, turn %, resist %,
    drops (item 0 at 50 % unless given)."""
    a = {15: 1, 23: 20, 24: 40, 25: 30, 26: 70, 27: 100, 28: 0, 29: 10, 30: 0}
    a.update(drops(*(pairs or [(0, 50)])))
    return a


def nest100(*pairs):
    """Enemy 100: type 3 and its chances, ticks and ranges (Enemy case 100), no shot, drops (item 0
    at 50 % unless given)."""
    a = {15: 3, 24: 20, 25: 40, 26: 50, 27: 60, 28: 80, 29: 85, 30: 95, 31: 100, 32: 10,
         33: 10, 34: 10, 36: 10, 38: 40, 39: 10, 40: 20, 41: 20, 42: 120, 43: 32, 44: 32, 45: 40, 50: -1}
    a.update(drops(*(pairs or [(0, 50)])))
    return a


def checkpoints(s, ground, *places):
    """Monster 1002 at each (x, left, right) on the ground, seeing the player anywhere above
    left..right, in a jump too: a spike touch (tile 13) puts the player back at the last one that
    saw it (PlayerUnit.savedX)."""
    for x, left, right in places:
        s.add(1002, x, ground, box=(left, 0, right, ground), attrs={15: 30})


G0 = 271   # scene 0: feet on the ground (ground top 272)
G1 = 431   # scene 1: ground top 432
EV = ACTIVE | VISIBLE


def scene0():
    """The village; a new game starts here. Actors 0-5 are fixed (events.py names them)."""
    s = Scene(0)
    player = s.add("player", 48, G0, flags=EV, layer=50)
    s.add("elder", 160, G0, box=(136, 208, 184, G0), flags=EV, layer=30, event=0)
    s.add("walker", 330, G0, box=(280, 208, 320, G0), flags=EV, layer=30, event=1, attrs={15: 0})
    s.add("door", 2016, G0, box=(1984, 208, 2047, G0), flags=EV, layer=20, event=2)
    s.add("smith", 420, G0, box=(396, 208, 444, G0), flags=EV, layer=30, event=3)
    s.add("overlay", 120, 160, flags=ACTIVE, layer=100)
    s.add(98, 600, G0, frame=4, attrs=walker98())              # 6: WorldTest's spawn/despawn actor
    s.add(1, 760, G0)
    s.add(2012, 990, G0, frame=1, attrs={15: 1, 22: 20, 23: 40, 24: 30, 25: 70, 26: 100, 28: 10,
                                         **drops((1, 60), (5, 30))})              # yarn, wolf tooth
    s.add(100, 1160, G0, frame=4, attrs=nest100((6, 60), (0, 30)))  # thunder horn, snake skin
    s.add(108, 1300, G0)
    s.add(722, 1350, G0, attrs={15: 1})
    s.add(213, 1500, G0 - 40, attrs={15: 1, 16: 1, 17: 20, 18: 2, 19: 0})
    s.add(2011, 1600, G0, attrs={15: 14})
    s.add(2001, 1700, G0)
    s.add(1002, 1760, G0, attrs={15: 30})
    s.add(2006, 1850, G0, attrs={15: 0, 16: 5, 18: 48})
    s.add(60, 96, G0, flags=EV, event=6)                        # 17: joins by event 6
    s.template(7)                                              # drops
    shot = s.template(998)
    spark = s.template(1000)
    s.set(player, {15: shot, 16: spark})
    s.add("door", 12, G0, box=(0, 208, 24, G0), flags=EV, layer=20, event=4)   # to the training ground
    s.add("smith", 230, G0, box=(210, 208, 250, G0), flags=EV, layer=30, event=5)   # the herbalist
    checkpoints(s, G0, (56, 24, 88), (1920, 1896, 1944), (1196, 1120, 1208))    # 23-25: arrivals, spikes
    # group 0: the walker walks in from x 330 to x 260 over 30 steps, then holds
    s.groups.append((40, [(2, [(0, 1, 330, G0, 0), (30, 0, 260, G0, 0), (39, 0, 260, G0, 0)])]))
    return s


def scene1():
    """The wilds, through the door at the right end of scene 0."""
    s = Scene(2)   # bit 2: the backdrop drifts with the scroll
    player = s.add("player", 96, G1, flags=EV, layer=50)
    chest = s.add("chest", 1000, G1, box=(980, 400, 1020, G1), flags=EV | PERSISTENT, layer=20, event=0)
    s.add("door", 24, G1, box=(0, 368, 40, G1), flags=EV, layer=20, event=1)
    s.add("zone", 600, G1, box=(580, 368, 620, G1), flags=ACTIVE, layer=-1, event=2)
    s.add("zone", 1960, G1, box=(1940, 368, 2047, G1), flags=ACTIVE, layer=-1, event=3)
    s.add("overlay", 120, 160, flags=ACTIVE, layer=100)
    spark = s.template(1000)
    shot5 = s.template(5, {16: spark})
    shot2008 = s.template(2008, {16: spark})
    wave = s.template(98, walker98((3, 50), (4, 40), (2, 30)))  # mushroom cap, water orb, twig
    s.add(101, 400, 300, frame=2, attrs={15: 1, 50: shot5, **drops((16, 100), (2, 60))})   # form, twig
    s.add(2002, 700, G1, frame=1, attrs={15: 10})
    s.add(2004, 760, G1)
    s.add(2007, 820, G1)
    s.add(204, 880, G1)
    s.add(705, 1100, G1)
    s.add(727, 1150, G1)
    s.add(1000, 1200, G1)
    # 2003 stands where its camera puts it, 23 px below the view's bottom (view 159..479 here): its
    # kill line (50 px above it) lies under the ground, its waves drop in 150 px above it
    spawner = s.add(2003, 1250, 502, box=(1202, 160, 1440, G1), flags=FORCED | VISIBLE, attrs={15: wave})  # group 1 brings it
    vortex = s.add(2009, 1300, G1, attrs={15: 5})
    s.add(2010, 1350, 200)
    s.add(999, 1450, G1, attrs={15: 5})
    s.add(802, 1520, G1, attrs={15: 10, 18: 75, 19: 50, 20: 25, 21: vortex, 22: shot2008, 23: vortex})
    parts = [s.add(98, 1780 + 40 * i, G1, flags=2 | FROZEN, frame=4, attrs=walker98((7, 50), (4, 50)))
             for i in range(4)]                                # thunder gall, water orb
    boss = s.add(801, 1850, G1, attrs={15: 10, 18: 75, 19: 50, 20: 25, 21: parts[0], 22: parts[1],
                                       23: parts[2], 24: parts[3], 25: parts[0], 26: parts[1]})
    s.add(3, 1820, G1, box=(1700, 112, 1940, G1), flags=ACTIVE, layer=-1, attrs={15: 1, 17: boss})
    s.add(61, 140, G1, flags=EV, event=5)                       # 29: 61 and 62 join by event 5
    s.add(62, 180, G1, flags=EV)
    s.template(7)
    shot = s.template(998)
    s.set(player, {15: shot, 16: spark})
    cue = s.add("cue", 1000, 400, flags=FORCED, layer=-1, attrs={15: 1})      # 33
    s.add(98, 470, G1, frame=14, attrs={**walker98(), 28: 1})          # 34: lies in wait, revives
    s.add(98, 260, G1, flags=VISIBLE | REARM, frame=4, attrs=walker98())     # 35: back when out of view
    s.add(100, 550, G1, frame=4, attrs={**nest100(), 47: 42})  # 36: its kills count in var 42
    s.add("zone", 633, G1, box=(626, 300, 640, G1), flags=ACTIVE, layer=-1, event=6)   # 37: timed run
    s.add("zone", 661, G1, box=(654, 300, 668, G1), flags=ACTIVE, layer=-1, event=7)   # 38: its countdown
    s.add("zone", 1216, 367, box=(1184, 330, 1247, 367), flags=ACTIVE, layer=-1, event=8)  # 39: the rising wave
    s.add("door", 1424, 271, box=(1412, 208, 1439, 271), flags=EV, layer=20, event=9)  # 40: down again
    cue2 = s.add("cue", 1250, 400, flags=FORCED, layer=-1, attrs={15: 1})   # 41
    # group 0 (event 0): the chest opens to a sound cue: music off, effect 1, music on
    s.groups.append((10, [(cue, [(0, 2, 1000, 400, 0), (4, 9, 1000, 400, 0), (8, 1, 1000, 400, 0)]),
                          (chest, [(0, 0, 1000, G1, 0), (4, 1, 1000, G1, 0)])]))
    # group 1 (event 8): the rising wave's spawner comes in
    s.groups.append((2, [(cue2, [(0, 0, 1250, 400, 0), (1, 0, 1250, 400, 0)]),
                         (spawner, [(0, 0, 1250, 502, 0), (1, 0, 1250, 502, 0)])]))
    # pickups 722 (+15: item + 1, above 16 a courage crystal): 2 water orbs, thunder gall, cards 11-15,
    # a courage crystal
    for i, level in enumerate((5, 5, 8, 12, 13, 14, 15, 16, 17)):
        s.add(722, 150 + 40 * i, G1, attrs={15: level})
    checkpoints(s, G1, (96, 64, 128), (1060, 1036, 1084), (1580, 1536, 1592))   # 51-53: arrivals, spikes
    return s


def scene2():
    """The training ground, through the door at the left end of scene 0. Its scene id 2 is the
    scene type PlayerUnit's tutorial keys on. Zones 2-4 start the steps, 5 lends the wings, 6 above
    the wall lands the player; the door at the right end leads back."""
    s = Scene(0)
    player = s.add("player", 48, G0, flags=EV, layer=50)
    s.add("door", 784, G0, box=(768, 208, 799, G0), flags=EV, layer=20, event=0)
    for i, x in enumerate((160, 272, 384, 480)):
        s.add("zone", x, G0, box=(x - 16, 0, x + 16, G0), flags=ACTIVE, layer=-1, event=1 + i)
    s.add("zone", 632, 80, box=(600, 0, 664, 95), flags=ACTIVE, layer=-1, event=5)
    s.add("overlay", 120, 160, flags=ACTIVE, layer=100)
    s.template(7)
    shot = s.template(998)
    spark = s.template(1000)
    s.set(player, {15: shot, 16: spark})
    checkpoints(s, G0, (48, 24, 72))
    return s


SCENES = [scene0(), scene1(), scene2()]

# ---------------------------------------------------------------------------------------------
# Maps (map.bin): 16-px tiles, type in bits 0-5, 0x80 = slope rises to the right

SOLID, SPIKES, SLOPE, ONEWAY = 10, 13, 12, 17
RISE = 0x80
COLORS = [0] * 18
for _t in (4, 5, 6, 8, 9, 12):
    COLORS[_t] = 0x7a6a40
COLORS[SOLID] = 0x806040
COLORS[SPIKES] = 0xc02020
COLORS[ONEWAY] = 0x60a060


def grid(cols, rows, ground):
    g = [[0] * cols for _ in range(rows)]
    for r in range(ground, rows):
        g[r] = [SOLID] * cols
    return g


def map0():
    g = grid(128, 21, 17)   # 336 px high: a map exactly 320 high would scroll to y -1
    for c in range(30, 36):                       # one-way platform, top y 208
        g[13][c] = ONEWAY
    g[16][40] = SLOPE | RISE                      # a hill: full slope up, top, full slope down
    for c in range(41, 44):
        g[16][c] = SOLID
    g[16][44] = SLOPE
    g[16][50], g[16][51], g[16][52] = 6 | RISE, 5 | RISE, 4 | RISE    # gentle slope up
    for c in range(53, 57):
        g[16][c] = SOLID
    g[16][57], g[16][58], g[16][59] = 4, 5, 6                      # and down
    g[16][64], g[16][65] = 9 | RISE, 8 | RISE                       # steep slope up
    g[16][66] = g[16][67] = SOLID
    g[16][68], g[16][69] = 8, 9                                     # and down
    for c in range(76, 79):                       # spikes in the ground
        g[17][c] = SPIKES
    g[15][90] = g[16][90] = SOLID                 # a low wall to jump over
    return g


def map1():
    g = grid(128, 30, 27)
    for c in range(20, 28):
        g[22][c] = ONEWAY                         # platforms, tops y 352 and 272
    for c in range(32, 40):
        g[17][c] = ONEWAY
    for c in range(60, 64):
        g[22][c] = SOLID
    for c in range(100, 103):
        g[27][c] = SPIKES
    for row, first in ((23, 74), (20, 79), (17, 86)):   # the climb from the wave, tops y 368, 320, 272
        for c in range(first, first + 4):
            g[row][c] = ONEWAY
    return g


def map2():
    g = grid(50, 21, 17)
    for r in range(6, 17):                        # a wall only flight crosses, top y 96
        for c in range(38, 41):
            g[r][c] = SOLID
    return g


MAPS = [map0, map1, map2]

# ---------------------------------------------------------------------------------------------


def scs():
    o = Out()
    offsets = []
    for s in SCENES:
        offsets.append(len(o))
        recs = s.records
        o.short(0).short(-1).int(s.scene_flags).short(0).short(len(recs))
        pos = 0
        for r in recs + [[]]:
            o.int(pos)                            # byte offsets of the records
            pos += 2 * len(r)
        for r in recs:
            for v in r:
                o.short(v)
        o.byte(len(s.groups))
        for length, parts in s.groups:
            o.short(length).byte(len(parts))
            for index, keys in parts:
                o.short(index).byte(len(keys))
                for step, action, x, y, flags in keys:
                    o.short(step).byte(action).byte(0).short(x).short(y).byte(flags)
        o.byte(0)
    offsets.append(len(o))
    return o, offsets


def cfg(offsets):
    o = Out()
    o.byte(0).byte(len(SCENES))
    for off in offsets:
        o.int(off)
    o.short(0).short(render.PORTRAIT_ANIM).short(render.PUBLIC_ANIM).short(0)
    o.short(max(64, render.AMN_COUNT))            # animationCount
    o.short(0)                                    # itemCount: DataLoader.frameTable, unused
    o.short(max(64, len(render.AMN_FRAMES)))      # animFrameCount: amn.bin frames
    for _ in SCENES:
        o.short(len(SCENE_ANIMS))
        for a in SCENE_ANIMS:
            o.short(a)
    o.byte(len(CLASSES))
    for _, anim, cid, flags in CLASSES:
        o.short(anim).short(cid).byte(0).byte(flags).byte(0)
    return o


def mapbin():
    maps = []
    for make in MAPS:
        g = make()
        m = Out().short(16 * len(g[0])).short(16 * len(g))
        for row in g:
            for t in row:
                m.byte(t)
        m.short(len(COLORS))
        for c in COLORS:
            m.int(c)
        maps.append(m)
    o = Out().byte(0).short(len(maps))
    return o.table(maps, start=len(o) + 4 * (len(maps) + 1))


def main():
    scene_data, offsets = scs()
    write("scs.bin", scene_data.data)
    write("cfg.bin", cfg(offsets).data)
    write("map.bin", mapbin().data)
    write("bg1.png", png(480, 320, (40, 60, 90)))


if __name__ == "__main__":
    main()
