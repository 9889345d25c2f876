"""Menu and text data: 80.bin (config bytes, about lines), css.bin (text styles), choice.bin
(choices of the event scripts), fyr.bin (effect tables, empty) and the music
0.mid-6.mid (silent placeholders)."""
from common import Out, write, silent_midi

# 80.bin, read by GameCanvas.readConfig: [0] == 1 shows sp.png, [1] == 1 shows cp.png,
# [2] == 1 skips the logos and the music prompt, opens popup 3 and sends the exit entry to popup 7.
CONFIG = [1, 1, 0]
ABOUT = [
    "动作冒险游戏",      # an action adventure game
    "版本：1.0",         # version 1.0
    "操作方法请见帮助",  # see help for the controls
]

# css.bin, read by GameData.loadStyles: (colour index into FontSet.colors, font 0 default /
# 1 bold / 2 large, unused). Dialogue sign type 2 with value v picks style v; style 0 must exist.
STYLES = [
    (0, 0, 0),  # 0 normal text (colour 6362122)
    (1, 0, 0),  # 1 blue
    (2, 0, 0),  # 2 green
    (3, 0, 0),  # 3 red
    (4, 0, 0),  # 4 white
    (3, 1, 0),  # 5 red bold
    (4, 2, 0),  # 6 white large
]

# choice.bin, read by GameData.loadChoices. Each choice: sign triples of its title (char index,
# type, value), the title, and at least two options (a short list each, unused, and a text).
# The script stores the chosen option in GameData.choiceIndex[choice]; events.py names the slot.
CHOICES = [
    ([], "你愿意帮助村长吗？",               # 0: help the village head? (scene 0 elder)
     ["愿意", "不愿意"]),                    #    yes / no
    ([(0, 2, 3), (3, 3, 0)], "警告！前方危险，要继续吗？",  # 1: danger ahead, go on? ("警告！" red)
     ["继续前进", "返回", "再想想"]),        #    go on / go back / think again
]


def config_bin():
    o = Out().byte(len(CONFIG))
    for v in CONFIG:
        o.byte(v)
    o.byte(len(ABOUT))
    for s in ABOUT:
        o.utf(s)
    return o


def css_bin():
    o = Out().byte(0).short(len(STYLES))
    for style in STYLES:
        for v in style:
            o.short(v)
    return o


def choice_bin():
    bodies = []
    for signs, title, options in CHOICES:
        assert len(options) >= 2, "the choice list draws two rows at least"
        b = Out().short(len(signs) * 3)
        for triple in signs:
            for v in triple:
                b.short(v)
        b.utf(title).short(len(options))
        for text in options:
            b.short(0).utf(text)
        bodies.append(b)
    o = Out().byte(0).short(len(CHOICES))
    # The offsets are read only to move past them; they are written as byte offsets of each choice.
    return o.table(bodies)


def fyr_bin():
    # EffectLoader.loadEffects reads five count-prefixed sections into its tables; nothing reads
    # those tables, so all five are empty.
    o = Out().byte(0)
    for _ in range(5):
        o.short(0)
    return o


def main():
    write("80.bin", config_bin().data)
    write("css.bin", css_bin().data)
    write("choice.bin", choice_bin().data)
    write("fyr.bin", fyr_bin().data)
    for i in range(7):
        write("%d.mid" % i, silent_midi())


if __name__ == "__main__":
    main()
