"""Events and quests: bin/qst.bin (variables, quests, quest chapters; read by Flags.init) and
bin/ev<scene>.bin (a scene's dialogue texts and event scripts; read by Flags.load). Layouts and the
command list: unnamed/Flags.java. Scene actors and their event ids
are world.py's (scene actor record +5)."""
import struct

from common import Out, write

# ---------------------------------------------------------------------------------------------
# Variables (Flags.flags). Types: 2 = cleared after every scene load. Indexes the code reads:
# 5 auto-scroll, 7 flight, 8 music after pause, 9 opens crafting (1 the potion page, 2 the equipment
# page), 11 tutorial, 12 upward scroll, 54/56-58 followers. The scripts below use 20-25, 36-40 and
# 42-45.
FLAG_COUNT = 64
SCROLL, PAUSE_TRACK, RISE = 5, 8, 12
FLAG_TYPES = {SCROLL: 2, PAUSE_TRACK: 2, RISE: 2}   # a countdown, track 6 and the rise end with the scene
HELPED, WALKER_SEEN, WILDS_SEEN, TREASURE, ENDED, NEST = 20, 21, 22, 23, 24, 25
NEST_KILLS, RUN_SEEN, RUN_TIMED, WAVE_SEEN = 42, 43, 44, 45   # 42: scene 1 actor 36's kill counter
FOLLOW, FOLLOW60, FOLLOW61, FOLLOW62 = 54, 56, 57, 58
CRAFT = 9
FLIGHT = 7                         # 1 takes off and opens '#', 2 lands and closes it (PlayerUnit)
TUTORIAL = 11                      # the step in scene 2; PlayerUnit adds 30 when it is done
LESSONS = range(36, 41)            # scene 2: the zones passed (guards)

# Door arrival points (pixels, feet), beside the doors in world.py
DOOR0_ARRIVE = (1920, 271)   # scene 0, left of the door to scene 1
DOOR1_ARRIVE = (96, 431)     # scene 1, right of the door back to scene 0
DOOR2_ARRIVE = (48, 271)     # scene 2, the training ground's left end
DOOR0_BACK = (64, 271)       # scene 0, right of the door to scene 2

# ---------------------------------------------------------------------------------------------
# Quests (ObjectDef records) and chapters (Record). Reward stat indexes: 1 max HP, 3 max MP,
# 4 attack, 5 defence, 14 gold, 19 level, 35 exp; C = consumable (Item kind 1) x count,
# D = equipment (Item kind 0) x count.
MAIN, SIDE = 0, 1
QUESTS = [
    dict(id=0, category=MAIN, name="寻找失落的宝物",
         desc="村长请你到东边的枯树之林找回村子失落的宝物。",
         accept="村长：宝物就在枯树之林里，拜托你了！",
         complete="村长：你找回了宝物，村子得救了！",
         a=(14, 500), c=(8, 3), d=(2, 1)),       # gold +500, 3 health potions, cloth armour
    dict(id=1, category=SIDE, name="清除怪物巢穴",
         desc="枯树之林中有一处怪物巢穴，去把它清除掉。",
         accept="猎人：小心，巢穴里的怪物很凶猛。",
         complete="猎人：干得好，森林安全多了。",
         a=(35, 200), b=(4, 5), d=(0, 1)),       # exp +200, attack +5, wooden sword
    dict(id=2, category=SIDE, name="铁匠的委托",
         desc="铁匠想看看你的身手，去找他打造一件装备。",
         accept="铁匠：有空就来我的铺子看看。",
         complete="铁匠：不错不错，这把剑送给你。",
         d=(1, 1)),                              # one iron sword
]
CHAPTERS = [
    dict(kind=0, label="第一章", slots=[0, 1, 2]),   # slots 0-2 must be valid quest ids
]

# ---------------------------------------------------------------------------------------------
# Event script assembler. A script: byte trigger (0 at once, 1 the player inside the actor's record
# box, 2 the same and FIRE), short guard variable (-1 none), then commands; jump targets are byte
# offsets from the script start.
AUTO, WALK_IN, TALK = 0, 1, 2
LEFT, RIGHT = 0, 1                 # portrait side (GameCanvas.portraitSide)
NARRATION = -1                     # no portrait: the narration box
TALKBOX, NOTICE = 0, 3             # GameCanvas.dialogStyle: 0 normal box, 3 white outlined box
NPC_WALK, NPC_WORK = 6, 7          # villager actions (render.py NPC_SPEEDS): walk at 2 px, work


class Scene:
    def __init__(self):
        self.dialogs = []          # (text, signs)
        self.scripts = []
        self.entry = -1

    def script(self, trigger, guard=-1):
        s = Script(self, trigger, guard)
        self.scripts.append(s)
        return s

    def binary(self):
        o = Out().short(self.entry).short(len(self.dialogs))
        for text, signs in self.dialogs:
            o.utf(text).short(len(signs) * 3)
            for triple in signs:
                for v in triple:
                    o.short(v)
        codes = [s.assemble() for s in self.scripts]
        return o.short(len(codes)).table(codes, width=2)


class Script:
    def __init__(self, scene, trigger, guard):
        self.scene = scene
        self.items = [struct.pack(">bh", trigger, guard)]

    def op(self, fmt, *args):
        self.items.append(struct.pack(">" + fmt, *args))
        return self

    def jump(self, label):
        self.items.append(("jump", label))
        return self

    def label(self, name):
        self.items.append(("label", name))
        return self

    def assemble(self):
        labels, pos = {}, 0
        for it in self.items:
            if isinstance(it, tuple):
                if it[0] == "label":
                    labels[it[1]] = pos
                else:
                    pos += 2
            else:
                pos += len(it)
        code = bytearray()
        for it in self.items:
            if isinstance(it, tuple):
                if it[0] == "jump":
                    code += struct.pack(">h", labels[it[1]])
            else:
                code += it
        return code

    # commands (opcodes as in Flags.step)
    def end(self):
        return self.op("b", 0)

    def say(self, text, speaker=-1, portrait=NARRATION, side=LEFT, mode=TALKBOX, signs=()):
        self.scene.dialogs.append((text, list(signs)))
        return self.op("bhhhbb", 1, len(self.scene.dialogs) - 1, speaker, portrait, side, mode)

    def choice(self, slot):
        return self.op("bb", 2, slot)

    def unless_choice(self, slot, option, label):
        return self.op("bbb", 3, slot, option).jump(label)

    def set(self, var, value):
        return self.op("bhh", 4, var, value)

    def unless_var(self, var, value, label):
        return self.op("bhh", 5, var, value).jump(label)

    def goto(self, label):
        return self.op("b", 6).jump(label)

    def pan(self, x, y, speed=1280):
        return self.op("bhhh", 7, x, y, speed)

    def cutscene(self, actor):
        return self.op("bh", 8, actor)

    def quests(self, chapter):
        return self.op("bb", 9, chapter)

    def quest_done(self, quest):
        return self.op("bb", 10, quest)

    def timer(self, ms, frozen=False):
        return self.op("bib", 11, ms, 1 if frozen else 0)

    def door(self, scene, x, y, facing):
        return self.op("bhhhb", 12, scene, x, y, facing)

    def credits(self):
        return self.op("b", 13)

    def move(self, actor, dx, dy, action):
        """The actor walks dx, dy px at the speed its action loads; the script waits."""
        return self.op("bhhhb", 14, actor, dx, dy, action)

    def act(self, actor, action, times):
        """The actor plays its action times passes, then its former action; the script waits."""
        return self.op("bhbb", 15, actor, action, times)


# ---------------------------------------------------------------------------------------------
# Scene 0: the village (actors: 1 elder, 2 walker = cutscene actor, 3 door, 4 smith, 17 companion,
# 21 door to the training ground, 22 herbalist)

def scene0():
    s = Scene()
    # event 0: the elder (talk with FIRE). A choice decides whether the quests open.
    (s.script(TALK)
     .unless_var(HELPED, 0, "again")
     .say("勇士，你终于来了！村子附近出现了很多怪物，大家都不敢出门了。村子的宝物也在混乱中失落在东边的枯树之林里，怪物越来越多，只有你能帮助我们。",
          speaker=1, portrait=0, signs=[(0, 2, 3), (2, 3, 0)])
     .say("村长的脸上写满了忧虑。")
     .choice(0)                                  # choice.bin slot 0: 愿意 / 不愿意
     .unless_choice(0, 0, "refuse")
     .say("太好了！这些是村子的委托，请看一看吧。", speaker=1, portrait=0)
     .set(HELPED, 1)
     .quests(1)
     .say("村子东边的门通往枯树之林，宝物就在那里。", speaker=1, portrait=0)
     .pan(1920, 160, 5120)                       # show the door, 20 px per frame
     .end()
     .label("refuse")
     .say("唉……那你再考虑考虑吧。", speaker=1, portrait=0)
     .end()
     .label("again")
     .move(1, 64, 0, NPC_WALK)                   # the elder leads toward the door and back
     .say("完成了委托就来找我吧。", speaker=1, portrait=0)
     .move(1, -64, 0, NPC_WALK)
     .quests(1)
     .end())
    # event 1: the walker runs past (scene group 0), then a timed run to the door
    (s.script(WALK_IN, WALKER_SEEN)
     .set(WALKER_SEEN, 1)
     .cutscene(2)
     .say("一个陌生人慌张地喊道：“怪物就要来了，快从东边的门逃出去！”", portrait=2, side=RIGHT)
     .say("在时间用完之前到达东边的门！", mode=NOTICE)
     .timer(90000)
     .end())
    # event 2: the door to the wilds; the nest monster's kill will bring variable 42 to 0
    (s.script(WALK_IN)
     .timer(0)
     .unless_var(NEST, 0, "go")
     .set(NEST_KILLS, -1)
     .label("go")
     .door(1, DOOR1_ARRIVE[0], DOOR1_ARRIVE[1], 1))
    # event 3: the smith opens the equipment page (flags[9] = 2)
    (s.script(TALK)
     .act(4, NPC_WORK, 3)                        # the smith finishes his work first
     .say("铁匠：要打造装备吗？材料够了就能合成。", speaker=4, portrait=1, side=RIGHT)
     .quest_done(2)
     .set(CRAFT, 2)
     .end())
    # event 4: the door to the training ground
    (s.script(WALK_IN)
     .door(2, DOOR2_ARRIVE[0], DOOR2_ARRIVE[1], 1))
    # event 5: the herbalist (scene actor 22) opens the potion page (flags[9] = 1)
    (s.script(TALK)
     .say("药师：带来材料，我帮你调配药剂。", speaker=22, portrait=3, side=RIGHT)
     .set(CRAFT, 1)
     .end())
    (s.script(TALK, FOLLOW60)                  # event 6: the companion (class 60) joins
     .say("伙伴：我跟你一起去吧！", portrait=3)
     .set(FOLLOW, 1)
     .set(FOLLOW60, 1)
     .end())
    return s


# ---------------------------------------------------------------------------------------------
# Scene 1: the wilds (actors: 1 chest, 2 door back, 3 nest zone, 4 end zone, 29 hunter, 33 and 41
# sound cues, 37-39 zones of the timed run, its countdown and the rising wave, 40 door atop the climb)

def scene1():
    s = Scene()
    (s.script(WALK_IN, TREASURE)               # event 0: the treasure (ends the timed run)
     .set(TREASURE, 1)
     .set(SCROLL, 0)
     .say("你找到了失落的宝物！", mode=NOTICE)
     .cutscene(33)                               # scene group 0: the chest opens to a sound cue
     .quest_done(0)
     .end())
    (s.script(WALK_IN)                         # event 1: the door back to the village
     .door(0, DOOR0_ARRIVE[0], DOOR0_ARRIVE[1], 0))
    (s.script(WALK_IN, NEST_KILLS)             # event 2: the monster nest, once its monster is killed
     .set(NEST_KILLS, 1)
     .set(NEST, 1)
     .say("怪物的巢穴被清除了。")
     .quest_done(1)
     .end())
    (s.script(TALK, ENDED)                     # event 3: the end of the road
     .unless_var(TREASURE, 1, "dark")
     .say("宝物的光芒照亮了前路……")
     .choice(1)                                  # choice.bin slot 1: 继续前进 / 返回 / 再想想
     .unless_choice(1, 0, "stay")
     .set(ENDED, 1)
     .say("村庄恢复了和平。", mode=NOTICE)
     .credits()
     .label("stay")
     .end()
     .label("dark")
     .say("前方被黑暗笼罩，找到宝物才能通过。")
     .end())
    # entry script: the first arrival through the door
    s.entry = len(s.scripts)
    (s.script(AUTO)
     .unless_var(WILDS_SEEN, 0, "done")
     .set(WILDS_SEEN, 1)
     .say("这里就是枯树之林。")
     .label("done")
     .end())
    (s.script(TALK, FOLLOW61)                  # event 5: the two hunters (classes 61, 62) join
     .say("两位猎人加入了你的队伍。")
     .set(FOLLOW, 1)
     .set(FOLLOW61, 1)
     .set(FOLLOW62, 1)
     .end())
    (s.script(WALK_IN, RUN_SEEN)               # event 6: a timed run starts (the start banner)
     .set(RUN_SEEN, 1)
     .set(SCROLL, 1)
     .end())
    (s.script(WALK_IN, RUN_TIMED)              # event 7: its countdown, 600 frames to the chest
     .set(RUN_TIMED, 1)
     .say("在倒计时结束前赶到宝箱那里！", mode=NOTICE)
     .set(SCROLL, 600)
     .end())
    (s.script(WALK_IN, WAVE_SEEN)              # event 8: the rising wave
     .set(WAVE_SEEN, 1)
     .say("怪物潮从脚下涌了上来，快往高处爬！", mode=NOTICE)
     .set(RISE, 1)
     .set(PAUSE_TRACK, 1)                        # a pause now resumes to track 6
     .cutscene(41)                               # scene group 1: its spawner comes in
     .end())
    (s.script(WALK_IN)                         # event 9: the door atop the climb, down by the chest
     .door(1, 1060, 431, 0))
    return s


# ---------------------------------------------------------------------------------------------
# Scene 2: the training ground (actors: 1 door back, 2-4 step zones, 5 wings, 6 above the wall).
# PlayerUnit accepts only a step's key (2 up, 4 left, 5 fire, 6 right) and adds 30 when the step
# is done: a landing (2), the key itself (4, 6), the end of the attack (5). Until then no other key
# moves the player, so the zones come in order.

def scene2():
    s = Scene()
    (s.script(WALK_IN)                         # event 0: the door back to the village
     .say("训练结束，回到村子。", mode=NOTICE)
     .door(0, DOOR0_BACK[0], DOOR0_BACK[1], 1))
    for guard, step, text in ((36, 4, "按左键后退。"), (37, 5, "按确认键攻击。"), (38, 6, "按右键前进。")):
        (s.script(WALK_IN, guard)              # events 1-3: the steps
         .set(guard, 1)
         .say(text, mode=NOTICE)
         .set(TUTORIAL, step)
         .end())
    (s.script(WALK_IN, 39)                     # event 4: the wings
     .set(39, 1)
     .say("教官借给你一对翅膀！方向键飞行，按#键降落，体力满时再按#键起飞。飞过前面的高墙。", mode=NOTICE)
     .set(FLIGHT, 1)
     .end())
    (s.script(WALK_IN, 40)                     # event 5: above the wall
     .set(40, 1)
     .say("教官收回了翅膀。", mode=NOTICE)
     .set(FLIGHT, 2)
     .end())
    s.entry = len(s.scripts)
    script = s.script(AUTO)
    for guard in LESSONS:
        script.set(guard, 0)
    (script.set(FLIGHT, 0)
     .say("这里是训练场。按提示的键完成每一步。")
     .say("按上键跳跃。", mode=NOTICE)
     .set(TUTORIAL, 2)
     .end())
    return s


def qst_bin():
    o = Out().short(FLAG_COUNT)
    for i in range(FLAG_COUNT):
        o.byte(FLAG_TYPES.get(i, 0))
    o.short(len(QUESTS))
    for q in QUESTS:
        o.byte(q["id"]).byte(q["category"]).utf(q["name"]).utf(q["desc"])
        o.utf(q["accept"]).utf(q["complete"]).byte(0).byte(0)
        for part in ("a", "b"):
            if part in q:
                o.byte(1).short(q[part][0]).byte(0).short(q[part][1])
            else:
                o.byte(0)
        for part in ("c", "d"):
            if part in q:
                o.byte(1).short(q[part][0]).short(q[part][1])
            else:
                o.byte(0)
    o.byte(len(CHAPTERS))
    for c in CHAPTERS:
        slots = c["slots"] + [-1] * (15 - len(c["slots"]))
        o.byte(c["kind"]).utf(c["label"]).short(len(c["slots"]))
        for v in slots:
            o.byte(v)
    return o


def main():
    write("qst.bin", qst_bin().data)
    for n, scene in enumerate((scene0(), scene1(), scene2())):
        write("ev%d.bin" % n, scene.binary().data)


if __name__ == "__main__":
    main()
