#!/usr/bin/env python3
"""Generates every resource and data file the game reads; it is the source of src/main/resources.

Run:  python3 tools/make_resources.py      (standard library only; rewrites src/main/resources)

Writes placeholder art (flat-colour PNGs under /pic), the image packs 11/12/13.dat (each PNG
padded with a tEXt chunk to exactly its hard-coded slot), the tile sheets 3.dat, map layers
1.dat, map tables 4.dat, map scripts 6.dat, the 14 game tables 2.dat, and silent /music/N.wav.
Byte layouts follow the reading code. The world: map 22 (start
courtyard), map 0 (wilds with encounters), map 21 (market); every script opcode is used at least once.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG (8-bit RGB, flat colours)
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, col, cell=0, size=0):
    """col: one RGB tuple, or a list of tuples for a grid of cell x cell tiles (row by row).
    size: pad with a tEXt chunk to exactly this many bytes (image-pack slots)."""
    rows = []
    for y in range(h):
        if cell:
            per = w // cell
            rows.append(b"\0" + b"".join(bytes(col[(y // cell) * per + c]) * cell for c in range(per)))
        else:
            rows.append(b"\0" + bytes(col) * w)
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    head += chunk(b"IDAT", zlib.compress(b"".join(rows), 9))
    end = chunk(b"IEND", b"")
    if size:
        pad = size - len(head) - len(end) - 14
        assert pad >= 0, (w, h, size)
        head += chunk(b"tEXt", b"c\0" + b"." * pad)
    return head + end


BLACK, WHITE, GREY = (0, 0, 0), (250, 250, 250), (128, 128, 128)
BROWN, TAN, PAPER = (120, 80, 40), (200, 180, 140), (222, 200, 150)
RED, GOLD, GREEN, BLUE = (200, 60, 60), (230, 190, 40), (70, 170, 90), (60, 90, 200)
SHADES = [RED, GOLD, GREEN, BLUE, (170, 80, 200), (240, 140, 40)]

# ---------------------------------------------------------------- art under /pic
art = {
    "fengmian0": (176, 204, (30, 40, 80)), "fengmian1": (138, 50, (200, 200, 220)),
    "interface1/0": (176, 204, PAPER), "interface1/12": (176, 204, PAPER),
    "interface1/13": (176, 204, (235, 220, 180)), "interface1/16": (8, 8, GOLD),
    "interface1/1": (16, 16, BROWN), "interface1/2": (16, 16, BROWN),      # soft-key caps
    "interface1/3": (88, 102, TAN), "interface1/4": (88, 102, TAN),        # frame halves
    "interface1/5": (4, 16, GOLD), "interface1/8": (16, 16, GOLD),         # highlight cap, cell
    "interface1/6": (140, 3, BROWN), "interface1/7": (8, 8, RED),          # divider, card mark
    "interface1/9": (7, 7, BLUE), "interface1/10": (7, 7, RED),            # stat down / up
    "interface1/11": (8, 10, BROWN),                                       # side arrow
    "sound/0": (64, 64, TAN), "sound/1": (8, 8, RED),
    "gui": (16, 16, (150, 110, 60)), "box": (16, 16, (180, 120, 30)),       # sign/gate, chest
    "gamewin/0": (18, 38, RED), "gamewin/1": (18, 38, GREEN), "gamewin/2": (20, 20, GOLD),
    "gamewin/01": (176, 204, (60, 30, 40)), "gamewin/02": (176, 204, (30, 30, 60)),
    "mon/0": (24, 24, (170, 80, 200)),                                     # op35 popup picture
}
for i in range(9):                       # player: down 0-2, up 3-5, left 6-8
    art["part/%d" % i] = (16, 24, [BLUE, (40, 60, 150), (90, 120, 230)][i // 3])
for i in range(4):
    art["face/%d" % i] = (12, 12, SHADES[i])
HERO = [(235, 235, 250), BLUE, GREEN]
for i, frames in enumerate([range(6), range(6), (0, 1, 2, 5)]):
    for j in frames:
        art["battle/%d%d" % (i, j)] = (32, 40, GREY if j == 5 else HERO[i])
    art["bighead/0%d" % i] = ((85, 91, 85)[i], 43, TAN)   # card background
    art["bighead/1%d" % i] = (32, 32, HERO[i])            # portrait
    art["bighead/2%d" % i] = (6, 6, RED)                  # selection mark
for b in range(1, 6):
    art["bg/%d" % b] = (176, 64, ((120, 150, 200), (90, 110, 160), (200, 150, 110), (60, 60, 90), (150, 190, 220))[b - 1])
    art["bg/%d%d" % (b, b)] = (32, 140, ((110, 140, 80), (100, 100, 90), (180, 160, 100), (70, 80, 60), (140, 170, 120))[b - 1])
for n in range(26):                      # monster book pages 0,2..24 and frames kind, kind+1
    art["monster/%d" % n] = (32, 32, SHADES[n // 2 % 6] if n % 2 == 0 else GREY)
for name, (w, h, c) in art.items():
    put("/pic/%s.png" % name, png(w, h, c))

# ---------------------------------------------------------------- image packs (slots from BattleScreen loadEffectImages & co.)
OFFSETS = {
    11: [0, 153, 424, 690, 948, 1305, 1607, 1834, 2002, 2312, 2619, 2781, 2942, 3367, 3674, 4000, 4281, 4545, 4746, 4952, 5162, 5393,
         5587, 6066, 6506, 6937, 7298, 7740, 8109, 8380, 8750, 9092, 9470, 9767, 9934, 10131, 10358, 10883, 11344, 11864, 12317, 12673, 13003, 14063, 15131],
    12: [0, 153, 300, 456, 609, 761, 917, 1071, 1224, 1377, 1533, 1656, 1832, 2038, 2226, 2428, 2641, 2896, 3073, 3254],
    13: [0, 230, 469, 758, 991, 1225, 1495, 1747, 2057, 2336, 2633, 2956, 3258, 3581, 3996, 4289, 4557, 5068, 5360, 5651, 5972, 6297, 6588,
         6876, 7200, 7672, 7949, 8229, 8514, 8794, 9047, 9308, 9579, 9866, 10171, 10429, 10723, 11037, 11365, 11677, 12002, 12318, 12639, 12905, 13191, 13466, 13722, 13992, 14277],
}


# 12.dat: 0-9 digits, 10 target arrow, 11-15 status icons, 16 coin, 17 "/", 18 map-8 mark
DIGITS = [(4, 7, WHITE)] * 10 + [(8, 8, RED)] + [(8, 8, c) for c in SHADES[1:6]] + [(12, 12, GOLD), (4, 7, WHITE), (16, 16, GREY)]


def pack_art(i, pack):
    if pack == 11:                       # battle effect frames (animFrames images)
        return 20, 20, SHADES[i % 6]
    if pack == 12:
        return DIGITS[i]
    return 16, 16, (RED if i < 25 else GREEN if i < 42 else GOLD)   # 13.dat: item icons 0..47


def pack_file(n):
    offs = OFFSETS[n]
    return b"\0" + b"".join(png(*pack_art(i, n), size=offs[i + 1] - offs[i]) for i in range(len(offs) - 1))


for n in OFFSETS:
    put("/%d.dat" % n, pack_file(n))


# ---------------------------------------------------------------- packed files (1/3/4/6.dat)
def packed(entries):
    """u8 count-100, s16be sizes, then the entries; missing entries are empty."""
    return bytes([(len(entries) - 100) & 255]) + b"".join(struct.pack(">h", len(e)) for e in entries) + b"".join(entries)


TERRAIN = [TAN, (110, 90, 80), (90, 170, 70), (30, 100, 40), (220, 200, 160), (60, 110, 200),
           (170, 120, 70), (130, 130, 130), (230, 120, 160), (140, 100, 60), BLACK, BLACK]
# tiles: 0 floor 1 wall 2 grass 3 tree 4 path 5 water 6 wood floor 7 rock 8 flower 9 fence
PEOPLE = []
for base in [(240, 240, 240), GOLD, RED]:   # objects 0-5 elder/fairy, 6-11 merchant, 12-17 innkeeper/tiger
    dark = tuple(c * 3 // 4 for c in base)
    PEOPLE += [base, base, dark, dark, base, base]   # down 0,1  up 2,3  left 4,5
OBJECTS = PEOPLE + [(90, 110, 130), BLACK]           # 18 well
put("/3.dat", packed([png(64, 48, TERRAIN, 16), b"", b"", b"", png(64, 80, OBJECTS, 16)]))

# map layers: per tile type (attribute, 3.dat sheet, tile number, rotation); 0 walk, 5 grass, else blocks
FLOOR, WALL, PATH = (0, 0, 0, 0), (1, 0, 1, 0), (0, 0, 4, 0)
MAPS = {
    22: dict(back={".": FLOOR, "W": WALL, "=": PATH, "R": (3, 0, 7, 0)},
             front={"f": (0, 0, 8, 0), "x": (1, 0, 9, 4)},
             rows=["WWWWWWWWW", "W..x....W", "W.......W", "W.......=", "Wf..R...W", "W......fW", "W.......W", "WWWW=WWWW"]),
    0: dict(back={".": FLOOR, "g": (5, 0, 2, 0), "T": (1, 0, 3, 0), "=": PATH, "~": (2, 0, 5, 0)}, front={},
            rows=["TTTTTT=TTTTTTTTT", "T.....=........T", "T.ggg.=..gggg..T", "T.ggg.=..gggg..T", "T.....=........T",
                  "T..~~.====.....T", "T..~~....=..gg.T", "T........=..gg.T", "T.gggg...=.....T", "T.gggg...=.....T",
                  "T........=.....T", "T..TT....=..gg.T", "T..TT....=..gg.T", "TTTTTTTT....TTTT"]),
    21: dict(back={".": (0, 0, 6, 0), "W": WALL, "=": PATH}, front={},
             rows=["WWWWWWWWWW", "W......W.W", "W......W.W", "W......W.W", "=........W", "W......W.W", "W......W.W", "WWWWWWWWWW"]),
}


def layer(legend, rows, default):
    keys = list(legend)
    types = [legend[k] for k in keys]
    out = bytes([len(keys)]) + b"".join(bytes(t[i] for t in types) for i in range(4))
    cells = [keys.index(c) if c in legend else (0 if default else 255) for r in rows for c in r]
    return out + bytes(cells)            # row-major: for row, for col


def map_layers(m):
    rows = m["rows"]
    return bytes([len(rows[0]), len(rows)]) + layer(m["back"], rows, True) + layer(m["front"], rows, False)


def text(s):
    return bytes([len(s)]) + s.encode("utf-16-be")


def table(rows):
    return bytes([len(rows)]) + b"".join(bytes([len(r)]) + r for r in rows)


def obj(col, row, image, active, talk):  # [col,row,image,unused,active,n=0 pairs] + default text
    return bytes([col, row, image, 0, active, 0]) + text(talk)


def door(col, row, walk_dir, entry, target, kind, enabled):
    return bytes([col, row, walk_dir, entry & 255, target, kind, enabled])


TABLES = {
    22: ([obj(6, 2, 0, 1, "书生，过来说话。"), obj(2, 1, 18, 1, "一口古井。"), obj(2, 6, 23, 1, "一块告示牌。"), obj(6, 6, 25, 0, "一只宝箱。")],
         [door(4, 7, 2, 0, 0, 1, 1), door(8, 3, 4, 0, 21, 1, 0)]),        # door 1 opens in the elder's story
    0: ([obj(12, 9, 12, 1, "一只猛虎。")], [door(6, 0, 1, -1, 22, 1, 1)]),
    21: ([obj(2, 2, 6, 1, "客官要点什么？"), obj(5, 2, 12, 1, "本店可以住宿。"), obj(7, 4, 19, 1, "栅栏锁着。"), obj(8, 2, 0, 1, "有缘人，你好。")],
         [door(0, 4, 3, -1, 22, 0, 1)]),
}


# ---------------------------------------------------------------- script assembler (6.dat)
def op(code, *args):                     # opcode, operand byte count, operands (ints or bytes)
    body = b"".join(a if isinstance(a, bytes) else bytes([a & 255]) for a in args)
    return bytes([code, len(body)]) + body


LOOP = b"\x11"                           # 17: back to pc 0, next frame


def menu(labels, *branches):             # 15: labels, jump table (offsets from its end), branches
    offsets, pos = [], 0
    for b in branches:
        offsets.append(pos)
        pos += len(b)
    return bytes([15, len(labels)]) + b"".join(text(s) for s in labels) + bytes(offsets) + b"".join(branches)


# ops (GameScene.runScripts): 1 wait for talk, 2 wait for a finished script, 3 need item, 4 wait for actor
# on tile, 5 text, 6 object text, 7 show/hide object, 8 door on/off, 9 join/leave, 10 move player,
# 11 move object, 12 battle, 13 gift, 15 menu, 16 kill script, 17 loop, 18 shop, 19 heal, 20 camera pan,
# 21 teleport, 22 inn, 23 party[1].value, 24 face icon, 25 fade, 26 bars, 27 place actor, 28 full-screen
# text, 29 camera follows, 30 wait flag, 31 set flag, 32 subtitle, 33 wait frames, 34 scroll text,
# 35 popup, 36 effect, 37 battle animation, 38 turn, 39 ending, 40 story flag, 41 sound, 42 save, 43 SMS
talk = lambda o: op(1, o)
say = lambda spk, s: op(5, spk, text(s))
gift = lambda item, n: op(13, item, n)
SCRIPTS = {
    22: [
        op(9, 1, 1, 0) + op(28, text("书生离家，赴京赶考")),                 # S0: the hero joins, intro
        talk(1) + say(1, "书生，山中野狗伤人，帮我赶走它！") + op(12, 8, 0)    # S1: elder's story
        + say(1, "好身手！这些东西你拿去。") + gift(47, 2) + gift(25, 2) + gift(43, 1)
        + op(9, 0, 1, 1) + op(23, 1) + op(40, 1) + op(8, 1, 1)
        + say(1, "东边集市已开，可以买卖。") + op(42, 0),
        op(2, 22, 1) + talk(1) + say(1, "旅途将尽，如何收场？")             # S2: endings
        + menu(["结局一", "结局二", "结局三", "离开"], op(39, 1), op(39, 2), op(39, 3), LOOP),
        op(4, 0, 6, 5) + op(3, 43, 1) + op(26, 1) + op(29, 0) + op(20, 1)    # S3: cutscene on (6,5)
        + op(29, 1) + op(20, 0) + op(24, 1, 0) + op(38, 1, 3) + op(11, 1, 3, 1, 4, 2) + op(33, 12)
        + op(38, 1, 2) + say(1, "咦，院里有动静！") + op(10, 3, 2, 4, 2) + op(27, 0, 6, 5, 2)
        + op(31, 0, 1) + op(30, 0, 1) + op(35, 0, 0, 6, 6, 0) + op(36, 102, 6, 6, 0)
        + op(35, 0, -1, 0, 0, 0) + op(37, 6, 6, 0) + op(7, 4, 1) + op(41, 5) + op(25, 4)
        + op(32, text("宝箱出现了")) + op(33, 10) + op(34, text("院中现出一只宝箱"))
        + op(6, 3, text("宝箱就在院子里。")) + op(16, 22, 5) + op(26, 0) + op(21, 22, 6, 5, 2),
        talk(4) + gift(20, 1) + gift(47, 3) + op(7, 4, 0),                  # S4: chest
        talk(3) + say(3, "院子东南角似有古怪，不妨过去看看吧。") + LOOP,      # S5: sign, 2 pages (killed by S3)
        talk(2) + op(19, 0) + say(2, "井水清凉，众人精神一振。") + LOOP,      # S6: well heals
    ],
    0: [talk(1) + say(1, "吼——！") + menu(["挑战", "离开"], op(12, 9, 0) + gift(44, 1) + op(7, 1, 0), LOOP)],
    21: [
        talk(1) + menu(["买装备", "买道具", "卖装备", "卖道具", "短信", "离开"],
                       op(18, 1, 0) + LOOP, op(18, 1, 1) + LOOP, op(18, 0, 0) + LOOP,
                       op(18, 0, 1) + LOOP, op(43, 0) + LOOP, LOOP),
        talk(2) + say(2, "住店三十文，客官要住吗？")
        + menu(["住店", "离开"], op(22, 0) + say(2, "客官好好歇息。") + LOOP, LOOP),
    ],
}


def scripts(lst):
    return bytes([len(lst)]) + b"".join(struct.pack(">h", len(s)) + s for s in lst)


def per_map(make):                       # 23 map ids; maps never entered stay empty
    return packed([make(m) if m in MAPS else b"" for m in range(23)])


put("/1.dat", per_map(lambda m: map_layers(MAPS[m])))
put("/4.dat", per_map(lambda m: table(TABLES[m][0]) + table([]) + table(TABLES[m][1])))
put("/6.dat", per_map(lambda m: scripts(SCRIPTS[m])))


# ---------------------------------------------------------------- 2.dat game tables
def cnt(n):
    return bytes([(n - 100) & 255])


def strarr(a):
    return cnt(len(a)) + b"".join(text(s) for s in a)


def strmat(rows):
    return cnt(len(rows)) + b"".join(strarr(r) for r in rows)


def bmat(rows):
    return cnt(len(rows)) + b"".join(cnt(len(r)) + bytes(v & 255 for v in r) for r in rows)


def smat(rows):
    return cnt(len(rows)) + b"".join(cnt(len(r)) + b"".join(struct.pack("<h", v) for v in r) for r in rows)


def cube(mats):
    return cnt(len(mats)) + b"".join(bmat(m) for m in mats)


ELEMENTS = ["金", "木", "水", "火", "土", "风"]
ITEMS = [l.split() for l in """木剑 普通木剑|铁剑 铁打长剑|钢剑 精钢长剑|青锋剑 锋利的剑|宝剑 名家宝剑|灵剑 有灵性的剑|神剑 传说神剑|
布衣 粗布衣裳|皮甲 牛皮护甲|铁甲 铁片护甲|锦袍 锦缎长袍|宝甲 坚固宝甲|仙衣 仙人衣裳|草鞋 草编的鞋|布鞋 轻便布鞋|皮靴 结实皮靴|
快靴 行走如飞|云履 踏云而行|木珠 木制念珠|玉佩 书生专用|香囊 提神香囊|铜镜 照妖铜镜|护符 护身灵符|灵珠 灵气宝珠|仙玉 仙家美玉|
草药 恢复少量体力|伤药 恢复体力|灵药 恢复大量体力|还魂草 救醒同伴|大还丹 体力全满|双灵丹 恢复体力心神|清心丸 恢复心神|
聚气丹 恢复大量心神|回气散 少量恢复心神|大回气丹 心神全满|解毒草 解除中毒|万灵丹 解除异常|雷符 战斗增益|风符 战斗增益|
力符 战斗增益|守符 战斗增益|灵符 战斗增益|信件 任务物品|妖怪录 记载妖怪|虎牙 猛虎之牙|旧钥匙 生锈钥匙|玉簪 女子玉簪|铜钱 钱币""".replace("\n", "").split("|")]
# equipment bonus {atk, def, spd, maxHp, maxMp}: 0-6 weapons, 7-12 armour, 13-17 shoes, 18-24 accessories
EQUIP = [[a, 0, 0, 0, 0] for a in (3, 6, 10, 15, 20, 26, 32)] + [[0, d, 0, 0, 0] for d in (2, 5, 8, 12, 16, 20)] \
    + [[0, 1, s, 0, 0] for s in (1, 2, 3, 5, 7)] \
    + [[0, 0, 0, 20, 0], [0, 0, 0, 0, 30], [0, 0, 0, 50, 0], [0, 0, 0, 0, 50], [0, 5, 0, 0, 0], [5, 0, 0, 50, 0], [10, 10, 10, 10, 10]]
# monsters by id: name, book text, book element; row: kind (=2*id, pictures kind and kind+1, book page id),
# atk, def, spd, hp, level, maxMp, exp reward (Unit.setExpReward), 2 growth bytes, then proficiency per skill id
# 0..25 (-1 = unknown; the AI picks attack 26 or a known skill). The row covers every skill id because the
# scripted monsters act with skills they do not know (the thief copies the hero's, 4/6/7 heal with 8).
MONSTERS = [("狐妖", "狐狸所化，善惑人心", 3, 60, 20, 20, 500, 10), ("贼人", "拦路的强盗", 0, 30, 10, 12, 150, 5),
            ("山魈", "山中怪物", 4, 40, 15, 10, 250, 7), ("树妖", "老树成精", 1, 35, 20, 5, 300, 8),
            ("鬼卒", "阴间小卒", 2, 50, 25, 15, 400, 9), ("乌鸦精", "黑鸦成精", 5, 25, 8, 25, 120, 4),
            ("蛇精", "千年蛇妖", 2, 45, 15, 18, 350, 8), ("石怪", "顽石成怪", 4, 55, 40, 3, 600, 12),
            ("野狗", "山中野狗，性情凶猛", 1, 9, 3, 6, 40, 1), ("猛虎", "山中之王，力大无穷", 3, 300, 150, 60, 3000, 30),
            ("山鼠", "偷粮的山鼠", 4, 6, 2, 8, 30, 1), ("树精", "林中小精怪", 1, 9, 4, 4, 35, 2),
            ("鬼火", "夜里的磷火", 3, 15, 4, 10, 50, 2)]
SKILLS = [l.split() for l in """猛击 重击一名敌人|破空斩 重创一名敌人|铁壁 提升防御|雷击 雷电伤敌|火球 火焰伤敌|风刃 风刃伤敌|
破甲 降低敌人防御|冰锥 冰锥伤敌|回春 恢复同伴体力|甘霖 全体恢复体力|落石 落石伤敌|飞叶 飞叶伤敌|天雷 天雷重击|鼓舞 提升攻击|
水箭 水箭伤敌|烈焰 烈焰伤敌|地裂 震伤全体敌人|弱化 降低敌人攻击|毒雾 毒雾伤敌|寒冰 寒冰伤敌|迷眼 使敌人目盲|清心 解除异常|
乱神 使敌人混乱|定身 使敌人不能动|封印 封住敌人法术|蚀骨 使敌人中毒|攻击 普通攻击|防御 防御一回合|绝技 耗尽心神一击|道具 使用道具"""
          .replace("\n", "").split("|")]
TAB = {0: 0, 1: 0, 12: 0, 8: 1, 9: 1, 11: 1, 21: 1, 7: 2, 14: 2, 19: 2, 3: 3, 4: 3, 15: 3, 2: 4, 6: 4, 10: 4, 16: 4, 17: 4}
TARGET = {2: 1, 8: 1, 13: 1, 21: 1, 27: 1, 29: 1, 9: -2, 16: -1, 28: -1}   # else 0 = one opponent
EFFECTS = {26: [[0, 0, 0]], 27: [[0, 1, 8]], 28: [[0, 1, 22], [2, 0, 12]], 29: [[0, 1, 9]], 24: [[0, 0, 20]], 25: [[0, 0, 21]]}
BEATS = [(0, 1), (1, 4), (4, 2), (2, 3), (3, 0)]   # metal>wood>earth>water>fire>metal

# Book page p shows the name, picture and element of monster BattleScreen.indexMap[p], but the
# text of row p: the text column is in page order.
BOOK = [0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9]

game = b"\0" + b"".join([
    cnt(24) + b"".join(cube([[[(2 * a + f) % 44, -10, -10]] for f in range(3)]) for a in range(24)),   # T1 animFrames
    strarr(["荒野"] + [""] * 20 + ["集市", "小院"]),                                                       # T2 map names
    strmat(ITEMS),                                                                                        # T3 items 0..47
    smat([]),                                                                                             # T4 (replaced)
    smat(EQUIP),                                                                                          # T5 equipment
    bmat([[a, b, 1] for a, b in BEATS] + [[b, a, -1] for a, b in BEATS]),                                 # T6 elements
    cnt(30) + b"".join(bmat(EFFECTS.get(a, [[0, 0, a]])) for a in range(30)),                           # T7 effects
    bmat([[0, 1, 50], [8, 10, 55]]),                                                                      # T8 skill learning
    strmat([[n, MONSTERS[BOOK[i]][1], ELEMENTS[e]] for i, (n, d, e, *_) in enumerate(MONSTERS)]),        # T9 monster book
    smat([[2 * i, atk, df, spd, hp, lv, 20, 10 * lv, 1, 1] + ([50, -1, -1, -1, 50] + [-1] * 11 + [50] + [-1] * 9 if i == 9 else [50] + [-1] * 25)
          for i, (n, d, e, atk, df, spd, hp, lv) in enumerate(MONSTERS)]),                               # T10 monsters
    bmat([[8, 10, 11]] + [[8]] * 22),                                                                     # T11 encounters
    strmat(SKILLS),                                                                                       # T12 actions
    bmat([[TAB.get(a, 5 if a < 26 else 0), 4 + a % 5 * 3 if a < 26 else 0, 1 if a < 26 else 0, TARGET.get(a, 0)]
          for a in range(30)]),                                                                           # T13 action costs
    strarr(ELEMENTS),                                                                                     # T14 six labels
])
assert len(game) <= 7088, len(game)
put("/2.dat", game)

# ---------------------------------------------------------------- silent sounds, 0.1 s PCM 8 kHz 8-bit mono
WAV = b"RIFF" + struct.pack("<I", 36 + 800) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) \
    + b"data" + struct.pack("<I", 800) + b"\x80" * 800
for n in range(6):
    put("/music/%d.wav" % n, WAV)
