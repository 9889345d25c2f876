"""Animation files and UI art: bin/uires.bin, bin/uiform.bin, bin/amn.bin, their frames and the
images loaded by name. Layouts are those read by Animation.loadAnimations, new UiRenderer() and
Frame.read. world.py refers to the amn.bin animation ids through the constants of the amn.bin
section (a scene change clears every animation not in the new scene's list, so each scene lists
all of them).

An animation here is a list of keys (drawable poses: image parts plus body and attack boxes) and
a list of actions (runs of steps: key, duration in ticks, five bytes of combat data)."""
from common import Out, write, png

# ---------------------------------------------------------------------------------------------
# Animation writer (the reading order of Animation.loadAnimations)


class Anim:
    def __init__(self):
        self.keys = []      # (parts [(frame id, dx, dy)], body box, attack box)
        self.actions = []   # [(key, duration, (reaction, hit-stop, move, hit type, attack))]
        self.speeds = []    # per action (velX, velY, accX, accY) in pixels

    def key(self, parts, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
        self.keys.append((parts, body, attack))
        return len(self.keys) - 1

    def action(self, steps, speed=(0, 0, 0, 0)):
        self.actions.append([(s[0], s[1], s[2] if len(s) > 2 else (0, 0, 0, 0, 0)) for s in steps])
        self.speeds.append(speed)
        return self

    def frame_ids(self):
        return sorted({p[0] for parts, _, _ in self.keys for p in parts})

    def data(self):
        o = Out()
        ids = self.frame_ids()
        o.short(len(ids))
        for i in ids:
            o.short(i)
        for _ in ids:
            o.short(0)          # partRefs: unused
        for _ in ids:
            o.byte(0)           # partIndices: none
        moving = [i for i, sp in enumerate(self.speeds) if any(sp)]
        speeds = self.speeds[:moving[-1] + 1] if moving else []  # later actions read as 0
        o.short(4 * len(speeds))
        for sp in speeds:
            for v in sp:
                o.int(v)
        o.short(len(self.keys))
        o.raw(bytes(3 * len(self.keys)))  # keyData (2 per key) and flagData (1 per key): unused
        values = []
        for parts, _, _ in self.keys:
            o.short(len(values))
            for p in parts:
                values += p
        o.short(len(values))
        o.short(len(values))
        for v in values:
            o.int(v)
        o.short(len(self.actions))
        o.raw(bytes(2 * len(self.actions)))  # weights and weightFlags: unused
        step = 0
        for a in self.actions:
            o.short(step)
            step += len(a)
        o.short(step)
        o.short(step)
        for a in self.actions:
            for k, d, _ in a:
                o.short(k).short(d)
        o.short(len(self.keys)).short(len(self.keys))
        for _, body, _ in self.keys:
            for v in body:
                o.short(v)
        for _, _, attack in self.keys:
            for v in attack:
                o.short(v)
        o.short(step)
        for a in self.actions:
            for _, _, t in a:
                for v in t:
                    o.byte(v & 0xff)
        return o.data


def anim_file(anims, frames):
    """anims: list indexed by animation id (None = empty); frames: {frame id: PNG bytes}."""
    blobs = [a.data() if a else Anim().data() for a in anims]
    count = max(frames) + 1
    o = Out().byte(0).short(len(blobs)).short(count).table(blobs)
    frame_blobs = [Out().int(len(frames[i])).raw(frames[i]).data if i in frames else b"" for i in range(count)]
    return o.table(frame_blobs).data


def centred(fid, w, h, dy=0):
    """One part: the image of frame fid centred on the origin."""
    return [(fid, -(w // 2), -(h // 2) + dy)]


# ---------------------------------------------------------------------------------------------
# uires.bin: UI animations 0-4 (UiRenderer.frameSprites, frame list of 124)

UI_FRAMES = {}   # frame id -> (w, h, rgb)


def ui_frame(fid, w, h, rgb):
    UI_FRAMES[fid] = (w, h, rgb)
    return fid


def ui_box(anim, fid, w, h, rgb, dy=0):
    ui_frame(fid, w, h, rgb)
    return anim.key(centred(fid, w, h, dy))


def uires():
    # Anim 0: menu panels and cursors (titleSprite, menuSprite). Actions used: 1 slot highlight
    # (2 frames), 2 item panel (2 frames), 3 upgrade panel (2 frames), 6 menu cursor (looping),
    # 7 opening of the craft menu (6 frames, cell 3,1), 8-11 craft menu entries (6 frames each),
    # 12 slot screen back (cell 6,1), 13 help page back, 15 soft-key marks (frame 0 left,
    # 1 right); 0-28 are also the skill hints (flags[11] - 1, 3 frames).
    a0 = Anim()
    hint = [ui_box(a0, 0, 160, 24, (60, 60, 140)), ui_box(a0, 1, 160, 24, (90, 90, 170))]
    slot = [ui_box(a0, 2, 30, 30, (250, 220, 60)), ui_box(a0, 3, 26, 26, (250, 250, 150))]
    panel2 = [ui_box(a0, 4, 200, 200, (40, 40, 80)), ui_box(a0, 5, 200, 200, (40, 60, 80))]
    panel3 = [ui_box(a0, 6, 200, 240, (50, 40, 70)), ui_box(a0, 7, 200, 240, (70, 40, 50))]
    cursor = [ui_box(a0, 8, 164, 30, (200, 160, 40)), ui_box(a0, 9, 164, 30, (240, 200, 80))]
    opening = [ui_box(a0, 10 + i, 40 * (i + 1), 40 * (i + 1), (30, 30 + 20 * i, 90)) for i in range(6)]
    entry = [ui_box(a0, 16 + i, 200, 40, (60 + 40 * i, 60, 60), -100 + 40 * i) for i in range(4)]
    entry_hi = [ui_box(a0, 20 + i, 200, 40, (120 + 30 * i, 120, 60), -100 + 40 * i) for i in range(4)]
    slots_back = ui_box(a0, 24, 232, 300, (30, 50, 50))
    help_back = ui_box(a0, 25, 230, 310, (235, 225, 200))
    soft = [a0.key([(26, -20, -8)]), a0.key([(26, -20, -8)])]
    ui_frame(26, 40, 16, (120, 120, 120))
    pairs = {1: slot, 2: panel2, 3: panel3}
    for act in range(30):
        if act in pairs:
            a0.action([(pairs[act][0], 4), (pairs[act][1], 4)])
        elif act == 6:
            a0.action([(cursor[0], 3), (cursor[1], 3)])
        elif act == 7:
            a0.action([(k, 1) for k in opening])
        elif 8 <= act <= 11:
            i = act - 8
            a0.action([(entry_hi[i] if f % 2 else entry[i], 1) for f in range(6)])
        elif act == 12:
            a0.action([(slots_back, 1)])
        elif act == 13:
            a0.action([(help_back, 1)])
        elif act == 15:
            a0.action([(soft[0], 1), (soft[1], 1)])
        else:
            a0.action([(hint[0], 4), (hint[1], 4), (hint[0], 4)])

    # Anim 1: dialogue (panelSprite plays a panel once, arrowSprite loops a next-arrow).
    # 0 bottom panel opening (cell 4,1), 1 middle panel opening (cell 4,2), 2 next-arrow.
    a1 = Anim()
    bottom = [ui_box(a1, 30 + i, 240, 30 + 35 * i, (20, 20, 60)) for i in range(3)]
    middle = [ui_box(a1, 33 + i, 240, 30 + 35 * i, (20, 40, 40)) for i in range(3)]
    arrow = ui_box(a1, 36, 10, 8, (255, 255, 255))
    blank = a1.key([])
    a1.action([(k, 1) for k in bottom])
    a1.action([(k, 1) for k in middle])
    a1.action([(arrow, 1), (arrow, 1), (blank, 1)])

    # Anim 2: status bar (statusSprite). 0 frame (6 frames), 1 level mark (4), 4 timer mark (4).
    a2 = Anim()
    hud = [ui_box(a2, 40 + (i % 2), 120, 44, (50 + 20 * (i % 2), 30, 30)) for i in range(6)]
    lvl = [ui_box(a2, 42 + (i % 2), 24, 24, (200, 180 + 40 * (i % 2), 40)) for i in range(4)]
    timer = [ui_box(a2, 44 + (i % 2), 16, 16, (60, 200 + 40 * (i % 2), 200)) for i in range(4)]
    a2.action([(k, 1) for k in hud])
    a2.action([(k, 1) for k in lvl])
    a2.action([])
    a2.action([])
    a2.action([(k, 1) for k in timer])

    # Anim 3: intro and title (introSprite; actions 0 title, 10 intro); never drawn by the code.
    a3 = Anim()
    t = ui_box(a3, 50, 100, 40, (120, 30, 30))
    i3 = ui_box(a3, 51, 100, 40, (30, 30, 120))
    for act in range(11):
        a3.action([(t if act == 0 else i3, 1)])

    # Anim 4: loading (loadingSprite, action 0 loops): a block walking along a track.
    a4 = Anim()
    ui_frame(60, 12, 12, (250, 250, 120))
    a4.action([(a4.key([(60, -30 + 12 * i, -6)]), 3) for i in range(5)])

    frames = {fid: png(w, h, rgb, (255, 255, 255)) for fid, (w, h, rgb) in UI_FRAMES.items()}
    return anim_file([a0, a1, a2, a3, a4], frames)


# ---------------------------------------------------------------------------------------------
# uiform.bin: layout cells, 7 categories of 18-short records ([2] preset, [3] action,
# [9..12] x, y, w, h, [13] anchor index). Record 0 of every category is unused.

def cell(x, y, w, h, action=0, preset=0, anchor=0):
    r = [0] * 18
    r[2], r[3], r[9], r[10], r[11], r[12], r[13] = preset, action, x, y, w, h, anchor
    return r


UIFORM = [
    # 0: unused
    [cell(0, 0, 0, 0)],
    # 1: upgrade screen: 1 panel, 2-5 entry cursor cells
    [cell(0, 0, 0, 0), cell(20, 40, 200, 240)] + [cell(38, 80 + 40 * i, 164, 30) for i in range(4)],
    # 2: item panel: 1 panel, 2/3 name marquee, 4 scrolling text (anchor 0 = 20-px lines)
    [cell(0, 0, 0, 0), cell(20, 60, 200, 200), cell(40, 72, 160, 20), cell(40, 72, 160, 20),
     cell(32, 104, 176, 140)],
    # 3: craft menu opening (action 7, preset >= 0 turns it on)
    [cell(0, 0, 0, 0), cell(0, 0, 240, 320, action=7)],
    # 4: dialogue: 1/2 panels (actions 0/1 of uires anim 1), 3 portrait, 5/6/7 text boxes
    # (portrait left, right, none), 8 narration box, 9/10/11 next-arrows (action 2)
    [cell(0, 0, 0, 0), cell(0, 215, 240, 105, action=0), cell(0, 110, 240, 105, action=1),
     cell(6, 170, 40, 40), cell(0, 0, 0, 0), cell(70, 228, 160, 80), cell(10, 228, 160, 80),
     cell(10, 228, 220, 80), cell(10, 120, 220, 80), cell(222, 302, 10, 10, action=2),
     cell(8, 302, 10, 10, action=2), cell(222, 196, 10, 10, action=2)],
    # 5: status bar: 1 frame, 2 level mark, 3/4/5 hp/mp/exp bars, 6 level digits, 7/8/9 stat
    # digits, 10 item count, 13 timer mark, 14 timer bar
    [cell(0, 0, 0, 0), cell(0, 0, 120, 44), cell(2, 2, 24, 24), cell(30, 6, 60, 5),
     cell(30, 14, 60, 5), cell(30, 22, 60, 3), cell(14, 28, 10, 10), cell(124, 4, 30, 10),
     cell(160, 4, 30, 10), cell(196, 4, 30, 10), cell(200, 18, 36, 12), cell(0, 0, 0, 0),
     cell(0, 0, 0, 0), cell(2, 46, 16, 16), cell(22, 52, 60, 4)],
    # 6: slot screen: 1 back (action 12), 2-8 upper slots, 10-16 lower slots, 18-24 and 26-32
    # the slots' number cells
    [cell(0, 0, 0, 0), cell(4, 10, 232, 300, action=12)]
    + [cell(12 + 30 * i, 60, 28, 28) for i in range(7)] + [cell(0, 0, 0, 0)]
    + [cell(12 + 30 * i, 170, 28, 28) for i in range(7)] + [cell(0, 0, 0, 0)]
    + [cell(12 + 30 * i, 92, 28, 12) for i in range(7)] + [cell(0, 0, 0, 0)]
    + [cell(12 + 30 * i, 202, 28, 12) for i in range(7)],
]


def uiform():
    o = Out().short(0)   # no named entries
    o.short(len(UIFORM))
    for group in UIFORM:
        o.short(len(group))
        for r in group:
            for v in r:
                o.short(v)
    return o.data


# ---------------------------------------------------------------------------------------------
# amn.bin: actor animations (GameData.animations; frames into GameData.frames)

AMN_COUNT = 50          # animation ids 0..49; cfg.bin animationCount must be >= this
PLAYER_ANIMS = (0, 4, 45, 46, 47, 48, 49)
EMOTE_ANIM = 9          # actions 0-18 (10, 11, 18 used)
PORTRAIT_ANIM = 10      # cfg.bin portraitAnimId: action = speaker id 0-31
PUBLIC_ANIM = 11        # cfg.bin publicAnimId: action = item icon / back mark 0-63
DIGIT_ANIM = 16         # FloatingNumber: actions 0-9 digits, 10-19 second style
SHOT_ANIM = 17          # shots (CombatUnit 998, 5): action 0 flies at velX 6 (Actor.setFrame)
WALKER_ANIM = 18        # Enemy 98: anim 5's look with its own speeds (anim 5's 6/7 are class 100's)
ROAMER_ANIM = 19        # Enemy 2012: anim 5's look; walk 2 / chase 3 move (anim 5's 2 is 100's hurt)
FLYER_ANIM = 20         # Enemy 101: anim 5's look; shoot 4 strikes 1 tick (it fires while the box is set)
HAZARD_ANIM = 21        # Enemy 999/2002/2004/2007, Monster 2009: anim 8's look; actions 0-3 hurt on contact
ROCK_ANIM = 22          # Monster 2010: anim 12's look; 0 falls with an attack box (it hits every tick the box is set; a body touch breaks it first), 1 breaks (once), no attack box
CHEST_ANIM = 23         # the treasure chest: 0 shut, 1 open (lid off, lighter)
# generic actors: id -> (width, height, colour, action count, attack actions, hit reaction)
ACTOR_ANIMS = {
    2: (20, 36, (60, 160, 60), 32, (), 5),                                   # NPC
    3: (24, 40, (120, 120, 60), 32, (), 5),                                  # mount / special
    5: (24, 32, (200, 60, 60), 32, (8, 9, 10, 19, 24, 25), 5),              # enemy (small)
    6: (32, 44, (180, 40, 120), 32, (8, 9, 10, 19, 24, 25), 5),             # enemy (large)
    7: (48, 56, (140, 20, 20), 32, (1, 2, 3, 4, 5, 6, 7, 8, 9, 10), 5),     # boss / monster
    8: (16, 16, (240, 240, 100), 32, (), 5),                                 # effect / missile
    12: (24, 24, (150, 100, 50), 32, (), 5),                                 # chest / prop
    13: (32, 48, (100, 70, 40), 32, (), 5),                                  # door
    14: (120, 40, (90, 0, 0), 8, (), 5),                                     # death/timer overlay (class 2005)
    15: (16, 16, (250, 200, 0), 34, (), 5),                                  # pickup: 2 actions per item 0-16
}
PLAYER_ATTACKS = (13, 14, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 36, 37)
# Jumps and falls slow by accY; flight (32-37) moves by position and carries no speed.
PLAYER_SPEEDS = {1: (4, 0, 0, 0), 6: (0, -12, 0, 1), 7: (0, -12, 0, 1), 8: (0, 0, 0, 1),
                 9: (4, -12, 0, 1), 10: (4, 0, 0, 1), 11: (4, -12, 0, 1), 12: (4, -12, 0, 1),
                 17: (6, 0, 0, 0)}
# Enemies move by the speed their action loads: 100 walks (6) and chases (7) on anim 5; 98 walks (5)
# and jumps (7, 10) on WALKER_ANIM, where 6 (stop) stays 0.
ENEMY_SPEEDS = {6: (2, 0, 0, 0), 7: (3, 0, 0, 0)}
WALKER_SPEEDS = {5: (2, 0, 0, 0), 7: (2, -8, 0, 1), 10: (2, -8, 0, 1)}
ROAMER_SPEEDS = {2: (2, 0, 0, 0), 3: (3, 0, 0, 0)}
NPC_SPEEDS = {6: (2, 0, 0, 0)}     # villagers (anim 2) walk by action 6 in event scripts

AMN_FRAMES = {}   # frame id -> (w, h, rgb)


def amn_frame(w, h, rgb):
    fid = len(AMN_FRAMES)
    AMN_FRAMES[fid] = (w, h, rgb)
    return fid


def actor(w, h, rgb, actions, attacks, reaction, speeds=None, strike_ticks=3):
    """Origin at the feet; body box = the image; a strike step puts a 20-px box in front."""
    a = Anim()
    f0, f1 = amn_frame(w, h, rgb), amn_frame(w, h, tuple(min(255, c + 50) for c in rgb))
    body = (-(w // 2), -h, w // 2, 0)
    stand = a.key([(f0, -(w // 2), -h)], body)
    step = a.key([(f1, -(w // 2), -h - 1)], body)
    strike = a.key([(f1, -(w // 2) + 2, -h)], body, (w // 2, -h * 3 // 4, w // 2 + 20, -h // 4))
    for act in range(actions):
        sp = (speeds or {}).get(act, (0, 0, 0, 0))
        if act in attacks:
            a.action([(step, 2), (strike, strike_ticks, (reaction, 2, 2, 0, 1)), (stand, 2)], sp)
        elif speeds:
            a.action([(stand, 4), (step, 4)], sp)
        else:
            a.action([(stand, 8)], sp)
    return a


def icons(count, w, h, rgb, dx, dy, shades=1, ticks=1):
    """count one-step actions of ticks ticks cycling through shades images (steps of green)."""
    a = Anim()
    keys = [a.key([(amn_frame(w, h, (rgb[0], (rgb[1] + 60 * i) % 256, rgb[2])), dx, dy)]) for i in range(shades)]
    for act in range(count):
        a.action([(keys[act % shades], ticks)])
    return a


def amn():
    anims = [None] * AMN_COUNT
    player = actor(24, 40, (60, 90, 220), 48, PLAYER_ATTACKS, 1, PLAYER_SPEEDS)
    for i in PLAYER_ANIMS:
        anims[i] = player
    for i, (w, h, rgb, n, attacks, reaction) in ACTOR_ANIMS.items():
        anims[i] = actor(w, h, rgb, n, attacks, reaction, {5: ENEMY_SPEEDS, 2: NPC_SPEEDS}.get(i))
    anims[SHOT_ANIM] = actor(16, 16, (255, 255, 160), 1, (), 5, {0: (6, 0, 0, 0)})
    anims[WALKER_ANIM] = actor(24, 32, (200, 60, 60), 32, (), 5, WALKER_SPEEDS)
    anims[ROAMER_ANIM] = actor(24, 32, (200, 60, 60), 32, (), 5, ROAMER_SPEEDS)
    anims[FLYER_ANIM] = actor(24, 32, (200, 60, 60), 32, (4,), 5, None, 1)   # one shot per pass
    anims[EMOTE_ANIM] = icons(19, 16, 16, (250, 250, 250), -8, -16, 2, 24)  # played once (mode 1)
    anims[PORTRAIT_ANIM] = icons(32, 48, 56, (200, 150, 100), -24, -56)
    anims[PUBLIC_ANIM] = icons(64, 20, 20, (180, 60, 180), -10, -10, 4)
    digits = Anim()
    styles = [digits.key([(amn_frame(10, 12, rgb), -5, -12)]) for rgb in ((255, 255, 255), (255, 80, 80))]
    for act in range(20):
        digits.action([(styles[act // 10], 15)])   # one pass of 15 ticks, then the popup ends
    anims[DIGIT_ANIM] = digits
    hazard = Anim()   # attack box = body box; the attack flag on each step's first tick
    f = amn_frame(16, 16, (240, 240, 100))
    touch = hazard.key([(f, -8, -16)], (-8, -16, 8, 0), (-8, -16, 8, 0))
    for act in range(32):
        hazard.action([(touch, 8, (5, 0, 0, 0, 1 if act < 4 else 0))])
    anims[HAZARD_ANIM] = hazard
    rock = Anim()
    f0, f1 = amn_frame(24, 24, (150, 100, 50)), amn_frame(24, 12, (200, 150, 100))
    body = (-12, -24, 12, 0)
    falling = rock.key([(f0, -12, -24)], body, body)
    broken = rock.key([(f1, -12, -12)], (-12, -12, 12, 0))
    rock.action([(falling, 8)])
    rock.action([(broken, 6)])
    anims[ROCK_ANIM] = rock
    chest = Anim()
    chest.action([(chest.key([(amn_frame(24, 24, (150, 100, 50)), -12, -24)]), 8)])
    chest.action([(chest.key([(amn_frame(24, 16, (250, 210, 80)), -12, -16)]), 8)])
    anims[CHEST_ANIM] = chest
    frames = {fid: png(w, h, rgb, (0, 0, 0)) for fid, (w, h, rgb) in AMN_FRAMES.items()}
    return anim_file(anims, frames)


# ---------------------------------------------------------------------------------------------
# Images loaded by name (GameUtil.loadImage("/bin/<name>.png"))

IMAGES = {
    "choose": (12, 12, (255, 220, 0)),                 # menu arrow (second one is it rotated)
    "sp": (240, 320, (20, 20, 20)),                    # logos
    "cp": (240, 320, (40, 20, 20)),
    "cg1": (200, 120, (60, 40, 40)),                   # intro pictures (drawn centred at 120,72)
    "cg2": (200, 120, (40, 60, 40)),
    "cg3": (200, 120, (40, 40, 60)),
    "fengmian": (240, 320, (80, 30, 30)),              # title picture
    "beijing": (240, 320, (0, 0, 0)),                  # loaded, never drawn
}
for n in range(1, 8):                                  # digit strips: 10 cells of 8 x 10 px
    IMAGES["num%d" % n] = (80, 10, (255, 255 - 30 * n, 60))
for n in range(1, 6):                                  # loaded and dropped
    IMAGES["spark%d" % n] = (8, 8, (255, 255, 200))


def main():
    write("uires.bin", uires())
    write("uiform.bin", uiform())
    write("amn.bin", amn())
    for name, (w, h, rgb) in IMAGES.items():
        write(name + ".png", png(w, h, rgb, (255, 255, 255)))


if __name__ == "__main__":
    main()
