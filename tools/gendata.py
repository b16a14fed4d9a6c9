#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources.

Run from the project root: python3 tools/gendata.py   (Python 3, stdlib only, deterministic)

All art is placeholder: flat single-colour PNG rectangles in the sizes the drawing code needs.
Music is one silent MIDI. Texts are plain short strings (zh first, then en).
Formats follow the Java readers (DataInputStream, big-endian; UTF = short length + UTF-8).
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- primitive writers -------------------------------------------------------------------------
def B(*v): return bytes(x & 255 for x in v)                      # bytes (signed or unsigned)
def H(*v): return struct.pack('>%dh' % len(v), *v)              # shorts
def A(*v): return H(len(v), *v)                                  # MathUtil.readShortArray


def U(s):                                                         # DataOutputStream.writeUTF
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    e = s.encode('utf-8')
    return H(len(e)) + e


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rec(data):   # GMIDlet.loadFrameSet / loadImage record: type 0 (one frame), short size, data
    return B(0) + H(len(data)) + data


def jdiv(a, b):  # Java int division (truncates toward zero)
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b > 0) else -q


# ---- sprites (/spr and /s<n>) ------------------------------------------------------------------
COL = dict(mark=(255, 130, 0), scene=(30, 60, 140), clock=(40, 90, 220), alarm=(230, 40, 40),
           mole=(150, 90, 40), grey=(100, 100, 120), hit=(255, 255, 255), good=(40, 200, 40),
           grass=(80, 160, 60), hole=(40, 30, 20), level=(250, 220, 40), block=(220, 120, 50),
           goal=(250, 200, 0), rope=(60, 60, 60), ground=(120, 95, 60), plane=(210, 210, 230),
           blimp=(200, 70, 90), rail=(110, 110, 110))
FRAG = {}        # (colour, w, h) -> fragment key, in order of first use


def box(dx, dy, w, h, c):
    """One rectangle as fragments; split so no fragment is wider or taller than 127 (signed byte)."""
    out = []
    for y in range(0, h, 127):
        for x in range(0, w, 127):
            k = (c, min(127, w - x), min(127, h - y))
            FRAG.setdefault(k, len(FRAG))
            out.append((dx + x, dy + y, k))
    return out


def F(*boxes, bounds=None):
    """A frame: fragment list and bounds (left, top, right, bottom exclusive)."""
    parts = [p for b in boxes for p in b]
    if bounds is None and parts:
        bounds = (min(p[0] for p in parts), min(p[1] for p in parts),
                  max(p[0] + p[2][1] for p in parts), max(p[1] + p[2][2] for p in parts))
    return bounds or (0, 0, 0, 0), parts


def sc(loops, variants, dur=1):
    """A mode-4 script (duration, variant per step); loops 0 = forever, 1 = once then finished.
    A step lasts dur updates; a looping script of only zero durations would spin runScript."""
    return loops, [(dur, v) for v in variants]


EMPTY = ([F()], [sc(0, [0])])
SPR = [EMPTY] * 42
blk = box(-8, -8, 16, 16, 'block')
BLOCK_B = (-8, -8, 8, 9)   # bottom 9 so getBoundsBottom() = 8 = blockHalf for 16-pixel blocks

# 0 menu selection marker (titleSprite), 1 cursor, 40 level dialog (never drawn: skip mode)
SPR[0] = [F(box(-4, -4, 8, 8, 'mark')), F(box(-3, -3, 6, 6, 'mark'))], [sc(0, [0, 1], 3)]
SPR[1] = [F(box(-3, -3, 6, 6, 'mark'))], [sc(0, [0])]
SPR[40] = [F(box(-3, -3, 6, 6, 'mark'))], [sc(0, [0])] * 4
# 38 HUD bar: the whole fragment image is the bar, bounds 4..20 are its stretchable middle
SPR[38] = [F(box(0, 0, 24, 14, 'scene'), bounds=(4, 0, 20, 14))], [sc(0, [0])]
# 2 clock icon (both games): script 0 normal, 1 blinking under ten seconds
SPR[2] = [F(box(0, 0, 10, 10, 'clock')), F(box(0, 0, 10, 10, 'alarm'))], [sc(0, [0], 5), sc(0, [1, 0])]

# -- mini-game A (WhackAMoleScreen) --
# 4 moles at a hole: scripts 0..8 target mole, 9..17 grey extra mole, 18..26 hit mole; 6 steps
rise = [4, 8, 12, 12, 8, 4]
moles = [F(box(-6, -h, 12, h, c)) for c in ('mole', 'grey') for h in rise]
moles.append(F(box(-8, -3, 16, 4, 'hole'), box(-5, -13, 10, 10, 'mole'), bounds=(-8, -16, 8, 1)))
# hit mole (frame 12): drawn whole, tinted over its bounds, then fragment mask 1 (the mole) on top
SPR[4] = moles, [sc(1, range(6)) for _ in range(9)] + [sc(1, range(6, 12)) for _ in range(9)] + \
    [sc(1, [12] * 6) for _ in range(9)], {12: [-1, 2]}
# 6 hit / miss icon over a hole (6 steps each)
SPR[6] = [F(box(-s // 2, -22 - s // 2, s, s, c)) for c in ('good', 'alarm') for s in (4, 6, 8)], \
    [sc(1, [0, 1, 2, 2, 1, 0]), sc(1, [3, 4, 5, 5, 4, 3])]
# 10 flash when a grey mole is hit (runs once as an effect script)
SPR[10] = [F(box(-7, -14, 14, 14, 'hit')), F(box(-5, -12, 10, 10, 'hit'))], [sc(1, [0, 1, 0])]
# 33 attacking mole (bottom-left): 1 walk in, 2 throw (longer than 6 ticks), 3 walk out
SPR[33] = [F(box(-8, -20, 16, 20, 'mole')), F(box(-8, -20, 16, 20, 'mole'), box(4, -27, 6, 6, 'block'))], \
    [sc(0, [0]), sc(0, [0]), (1, [(2, 0), (3, 1), (4, 0)]), sc(0, [0])]
# 13 hammer (game A) and falling block (game B): 0 flying, 1 lost (once), 2 landed (once)
SPR[13] = [F(blk, bounds=BLOCK_B), F(box(-9, -6, 18, 12, 'block')), F(box(-8, -8, 16, 16, 'grey'))], \
    [sc(0, [0]), sc(1, [2, 2], 2), sc(1, [1, 0])]

# 7..9 boards for the three board kinds; 9 hole offsets (240x320 scale) around the centre hole
GRID = [(x, y) for y in (-64, 0, 64) for x in (-60, 0, 60)]
START = [GRID,
         [(x * 11 // 10, y * 7 // 8 + (16 if x else 0)) for x, y in GRID],   # wider, outer holes lower
         [(x * 9 // 10, y + (-16 if x else 0)) for x, y in GRID]]             # narrower, outer higher


def holes(pts):  # the scaling BallBoard.loadLevelData applies on reading
    p = [(jdiv(x * 128, 240), jdiv(y * 127, 320)) for x, y in pts]
    cx, cy = p[4]
    return [(cx + jdiv(135 * (x - cx), 100), cy + jdiv(100 * (y - cy), 100)) for x, y in p]


for kind, pts in enumerate(START):
    hs = holes(pts)
    xs, ys = [x for x, _ in hs], [y for _, y in hs]
    board = F(box(min(xs) - 14, min(ys) - 20, max(xs) - min(xs) + 28, max(ys) - min(ys) + 32, 'grass'),
              *[box(x - 9, y - 3, 18, 6, 'hole') for x, y in hs])
    # frame 1 + hole*5 + (level-1): one small square per level left in that hole
    marks = [F(*[box(x - 9 + 4 * j, y + 5, 3, 3, 'level') for j in range(lv)]) for x, y in hs for lv in range(1, 6)]
    SPR[7 + kind] = [board] + marks, [sc(0, [0]), sc(0, range(1, 46))]

# -- mini-game B (GamePlayScreen) --
# 11 crane rope and hook: getBoundsBottom() = 1 is the hook offset
SPR[11] = [F(box(-1, -100, 2, 100, 'rope'), box(-4, -2, 8, 4, 'rope'))], [sc(0, [0])] * 3
# 12 block hanging from the hook: script 0 = 7 sway frames (centre frame 3), script 1 = released
SPR[12] = [F(box(-8 + 2 * k - 6, 0, 16, 16, 'block')) for k in range(7)] + [F()], \
    [sc(0, range(7)), sc(0, [7] * 7)]
SPR[14] = [F(box(-4, -4, 8, 8, 'block'))], [sc(1, [0], 2), sc(0, [0])]            # split block
SPR[15] = [F(box(0, 0, 40, 8, 'rail')), F(box(0, 0, 40, 8, 'grey'))], [sc(0, [0]), sc(0, [0]), sc(0, [1])]
SPR[16] = [F(box(-96, -20, 192, 20, 'ground'))], [sc(0, [0])]                    # ground under the tower
SPR[17] = [F(blk, bounds=BLOCK_B)], [sc(0, [0])]
SPR[35] = [F(box(-12, -5, 24, 10, 'plane')), F(box(-12, -5, 24, 10, 'alarm'))], \
    [sc(0, [0]), sc(1, [1, 0, 1]), sc(0, [0])]                                  # plane hazard
SPR[36] = [F(box(-14, -10, 28, 10, 'blimp'))], [sc(0, [0])]                       # block carrier
# 41 tower blocks: 0 plain, 3 collapse frames, 5 plain, 6 top block at the goal
SPR[41] = [F(blk, bounds=BLOCK_B), F(box(-8, -8, 16, 16, 'goal'), bounds=BLOCK_B)] + \
    [F(box(-s, -s, 2 * s, 2 * s, 'grey'), bounds=BLOCK_B) for s in (7, 5, 3)], \
    [sc(0, [0]), sc(0, [0]), sc(0, [0]), sc(1, [2, 3, 4]), sc(0, [0]), sc(0, [0]), sc(0, [1])]

# images: one flat-colour PNG per colour used, as large as its largest fragment
IMG = []
for c, w, h in FRAG:
    if c not in IMG:
        IMG.append(c)
order = sorted(FRAG, key=lambda k: (IMG.index(k[0]), FRAG[k]))   # fragments grouped by image
FIDX = {k: i for i, k in enumerate(order)}


def sprite(frames, scripts, masks=None):
    d = H(0, 0) + struct.pack('>q', 1 if masks else 0) + H(len(frames))   # fragment masks flag
    for i, ((l, t, r, b), parts) in enumerate(frames):
        d += H(len(parts)) + B(0, l, t, r, b)
        if masks:                                             # per frame: short count, int masks
            m = masks.get(i, [])
            d += H(len(m)) + struct.pack('>%di' % len(m), *m)
        for dx, dy, k in parts:
            d += B(dx, dy) + H(FIDX[k])
    d += H(len(scripts))
    for loops, steps in scripts:
        d += H(len(steps)) + B(4, loops, 0) + H(*[v for s in steps for v in s])
    return d


def spr():
    d = B(len(IMG)) + H(len(order), len(IMG))
    for i, c in enumerate(IMG):
        ks = [k for k in order if k[0] == c]
        d += H(len(ks)) + B(i) + b''.join(B(0, 0, w, h) for _, w, h in ks)
    return d + H(len(SPR)) + b''.join(sprite(*s) for s in SPR)


def image_files():
    out = {}
    for i, c in enumerate(IMG):
        ks = [k for k in FRAG if k[0] == c]
        out['s%d' % i] = rec(png(max(k[1] for k in ks), max(k[2] for k in ks), COL[c]))
    return out


# ---- /font: metrics only (drawing uses MIDP system fonts) ---------------------------------------
# Per-glyph widths of SansSerif 9 and 13 (MicroEmulator's small and large fonts), base 36, for
# A-Z, a-z, then the label characters. Unknown characters (CJK) take glyph 0, so 'A' gets a CJK width.
LABEL = '0123456789.,:;!?%/+-\'()"&*#=_'
WID = {False: '677766773365877676757676556666636633539666645465755666666666663333359383244485885',
       True: '999a87aa3387baa8a897a9b87a887884883373d88885758797778888888888444457c4b53555b7bb7'}
CJK, LINE, SPACE = {False: 9, True: 13}, {False: 13, True: 18}, {False: 3, True: 4}
BIG = [False, False, False, True, True]          # fonts 0-2 small, 3-4 large


def glyphs(big):
    g = [int(c, 36) for c in WID[big]]
    assert len(g) == 52 + len(LABEL)
    return [CJK[big]] + g[1:]


def measure(s, big=False):  # BitmapFont.measureText with these metrics
    g, chars = glyphs(big), 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz' + LABEL
    return sum(SPACE[big] if c == ' ' else g[chars.index(c)] if c in chars else g[0] for c in s)


def font():
    d = H(len(BIG)) + b''.join(rec(png(8, LINE[b] - 1, (0, 0, 0))) for b in BIG)
    d += U('') + U('') + H(0) + H(0) + H(0)
    for b in BIG:
        g = glyphs(b)
        d += U(LABEL) + H(3) + B(1) + H(len(g)) + B(*g) + B(4, LINE[b]) + B(8, SPACE[b])
    return d


def wrap(s, w=104):
    """Insert line breaks so each line fits w pixels of font 2 (lists split only at '\\n')."""
    lines, line = [], ''
    for tok in re.findall(r'[!-~]+ ?|.[.,!?:。]?', s):   # no line starts with punctuation
        if line and measure((line + tok).rstrip()) > w:
            lines.append(line.rstrip())
            line = tok.lstrip()
        else:
            line += tok
    return '\n'.join(lines + [line.rstrip()])


# ---- texts: (zh, en) pairs; '' marks indices nothing reads -------------------------------------
DONE_ZH = '恭喜你完成了所有的关卡.你和米奇是最佳拍档!'   # MenuItem special-cases exactly this string


def T(*pairs):
    return [p if isinstance(p, tuple) else ('', '') for p in pairs]


def W(zh, en):
    return wrap(zh), wrap(en)


TEXTS = T(('中文', 'English'), ('重置进度', 'Reset'), ('关于', 'About'), ('帮助', 'Help'),
          ('结束游戏', 'End game'), ('返回', 'Back'), 0, ('开', 'On'), ('关', 'Off'), ('是', 'Yes'),
          ('否', 'No'), W('确定结束这局游戏吗?', 'Leave this game?'), ('选择', 'Select'),
          ('更改', 'Change'), ('继续游戏', 'Resume'), 0, ('载入中...', 'Loading...'),
          ('主菜单', 'Menu'), ('设置', 'Options'), ('语言', 'Language'), ('确定', 'OK'),
          ('音量', 'Volume'), 0, 0, 0, 0, ('开始游戏', 'Play'), ('限时挑战', 'Time trial'),
          ('新游戏', 'New game'), ('快速游戏', 'Quick play'), ('闯关模式', 'Career'), ('继续', 'Continue'),
          ('进度', 'Progress'), W('确定清除所有进度吗?', 'Erase all progress?'), ('过关了!', 'Level cleared!'),
          ('时间到!', 'Time is up!'), ('得分', 'Score'), ('再玩一次', 'Retry'), ('打开声音吗?', 'Sound on?'),
          ('关卡', 'Level'), ('跳过', 'Skip'), ('总分', 'Total'),
          W('重新开始吗?已保存的进度将会丢失。', 'Start over? Saved progress will be lost.'))
LEVEL_LABELS = T(W('按1-9键,在地鼠躲起来之前打中它。清空所有的洞就过关。',
                   'Press 1-9 to hit each mole before it hides. Empty every hole to clear the level.'),
                 W('你完成了所有打地鼠关卡!', 'You cleared every Mole Hunt level!'),
                 W('按5键放下积木。在时间用完之前把塔盖到目标高度。',
                   'Press 5 to drop the block. Build the tower to the goal before time runs out.'),
                 W('你盖好了所有的塔!', 'You built every tower!'), 0, 0,
                 ('过关了。', 'Level cleared.'), ('干得好!', 'Great job!'), ('完美!', 'Perfect!'),
                 ('过关', 'Cleared'), ('优秀', 'Great'), ('完美', 'Perfect'))
MAIN = T(('打地鼠', 'Mole Hunt'), ('叠高塔', 'Tower Crane'), 0, ('全能挑战', 'Marathon'), 0, 0, 0,
         (DONE_ZH, wrap('Well done! You finished every level of both games.')),
         ('完美', 'Perfect'), ('很好', 'Good'), ('还行', 'OK'), ('失误', 'Miss'), ('丢失', 'Lost'),
         ('连击', 'Combo'), ('最高连击', 'Best combo'), 0, 0, 0,
         ('限时挑战:在同一个计时里连续过关。', 'Time trial: clear level after level on one clock.'),
         ('快速游戏:随机玩一个已到达的关卡。', 'Quick play: a random level you have reached.'),
         ('闯关模式:按顺序过关并保存进度。', 'Career: play the levels in order and keep your progress.'),
         *[0] * 20, ('全能挑战:两个游戏轮流进行。', 'Marathon: the two games take turns, level by level.'),
         ('连击!', 'Combo!'))
CHOICE = T(('在地鼠躲起来之前打中它。', 'Hit each mole before it hides.'),
           ('别打灰色地鼠,会扣时间。', 'Leave grey moles alone: they cost time.'),
           ('有时会同时冒出两只地鼠。', 'Sometimes two moles pop up at once.'),
           ('地鼠更快了,准备好手指!', 'Faster moles! Keep your fingers ready.'))
HELP = T(('把积木正好放在塔顶上。', 'Drop each block right on top of the tower.'),
         ('积木会摇晃,看准时机。', 'The block sways. Time your drop.'),
         ('用积木打中飞机可以加时间。', 'Hit a plane with a block to win back time.'),
         ('小心:放歪的积木会掉下来。', 'Careful: badly placed blocks fall.'))
DIALOG = T(*[0] * 12, ('在时间用完之前尽量多过关。', 'Clear as many levels as you can before the clock runs out.'))


def page(*pairs):
    return [W(zh, en) for zh, en in pairs]


HELP1 = page(('打地鼠', 'Mole Hunt'), ('1-9键对应九个洞,方向键和5键也可以。', 'Keys 1-9 match the nine holes; arrows and 5 work too.'),
             ('越快打中,得分越高。', 'The faster the hit, the more points.'),
             ('打中灰色地鼠会扣时间。', 'Hitting a grey mole costs time.'),
             ('清空所有的洞就过关。', 'Empty every hole to clear the level.'),
             ('左软键:暂停。', 'Left soft key: pause.'))
HELP2 = page(('叠高塔', 'Tower Crane'), ('按5键或确定键放下积木。', 'Press 5 or fire to drop the block.'),
             ('放在塔顶正中得分最高。', 'Land it in the middle of the top block for the most points.'),
             ('在时间用完之前盖到目标高度。', 'Reach the goal height before time runs out.'),
             ('左软键:暂停。', 'Left soft key: pause.'))
ABOUT = page(('版本 1.0', 'Version 1.0'), ('图片和声音都是占位素材。', 'Art and sound are placeholders.'))
BLOCKS = [TEXTS, LEVEL_LABELS, MAIN, CHOICE, HELP, DIALOG, HELP1, HELP2, ABOUT]
assert [len(b) for b in BLOCKS[:6]] == [43, 12, 43, 4, 4, 13]


def text(lang):
    d = b''
    for blk_ in BLOCKS:
        assert not any(p[lang].startswith('@I') for p in blk_)
        d += H(len(blk_)) + b''.join(U(p[lang]) for p in blk_)
    return d


# ---- /l: key codes, HUD images, sounds, level tables -------------------------------------------
KEYS = [-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6, -7, 0, 48]   # index = Screen.mapKey result
HUD = [(96, 30, (90, 160, 230)),   # 0 menu board picture above the menu lists
       (16, 16, (220, 60, 40)),    # 1 scroll arrows, 2x2 tiles of 8
       (12, 10, (230, 230, 230)),  # 2 pause icon (bottom corner during play)
       (8, 8, (0, 0, 0)), (8, 8, (0, 0, 0)), (8, 8, (0, 0, 0)),   # 3-5 not drawn
       (84, 8, (255, 255, 255))]   # 6 digit strip, 14 glyphs "0123456789/%:+" of 6x8
# silent MIDI: format 0, 96 ticks per beat, tempo 120, note-off only, end of track after 2 s
TRACK = bytes([0, 0xFF, 0x51, 3, 7, 0xA1, 0x20, 0, 0x80, 60, 0, 0x83, 0, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK

# Mole levels. Fields in file order, see BallBoard.readBallData and WhackAMoleScreen.now():
# holeMax = hits per hole (ballParamA, 1..5), extraDelay s before grey moles, extraCost s added
# per grey hit, extraChance %, extraMax, doubleChance %, upMs = time a mole stays up (ballWeights),
# rating ms thresholds [-, perfect, good, ok] (x1.2 on reading), board kind, limit s (ballSizes),
# shuffle % (shown hole differs: 0, placeholder moles all look alike), attacker % after a miss,
# attacker throws, bonus s per perfect in time trial, hint = choiceTexts index (-1 none).
MOLES = [  # holeMax delay cost chance max double upMs  thresholds       kind limit shuf att thr bonus hint
    (2, 0, 0, 0, 1, 0, 1600, (0, 500, 800, 1100), 0, 50, 0, 20, 1, 1, 0),
    (2, 5, 2, 20, 1, 10, 1400, (0, 450, 750, 1000), 1, 50, 0, 30, 2, 1, 1),
    (3, 4, 3, 25, 2, 25, 1300, (0, 420, 700, 950), 2, 60, 0, 40, 2, 2, 2),
    (3, 3, 3, 35, 2, 30, 1100, (0, 380, 620, 860), 0, 60, 0, 50, 3, 2, 3)]
# Crane levels. Fields in file order, see BallBoard.readShooterData and GamePlayScreen.loadLevel():
# lines to build, limit s, swing step /256 per frame (x0.9), return step (x0.9), swing width %
# (x0.7), hanging-block % (x0.7), drop px/s, sway rate, landing thresholds (perfect, good, ok),
# lines kept in view, swing depth from/to in blocks, carrier speed px/frame (x0.7; odd = from the
# right), carrier %, plane %, split %, stray %, slip %, rail %, drift px/3s, sway steps, hint =
# helpTexts index.
CRANES = [  # lines lim sw ret wid hang drop sway thresholds     view from to car car% pl sp st sl rail drift steps hint
    (6, 60, 20, 24, 100, 0, 40, 0, (64, 140, 210), 4, 3, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0),
    (8, 60, 26, 28, 120, 15, 45, 40, (56, 128, 200), 4, 3, 1, 10, 10, 10, 20, 10, 10, 0, 10, 1, 1),
    (10, 75, 32, 30, 130, 25, 50, 60, (48, 112, 190), 4, 4, 2, 13, 15, 20, 30, 20, 20, 10, 20, 1, 2),
    (12, 90, 36, 32, 140, 30, 55, 80, (40, 100, 180), 5, 4, 2, 13, 20, 25, 40, 30, 30, 20, 30, 2, 3)]


def levels():
    d = H(len(START)) + b''.join(struct.pack('>i', k) + B(k, 0) for k in range(len(START)))
    d += H(len(START)) + b''.join(A(120, 237) + A(*[v for p in pts for v in p]) for pts in START)
    d += H(len(MOLES))
    for hm, dl, co, ch, mx, db, up, thr, kind, lim, sh, at, th, bo, hint in MOLES:
        d += B(0, 0, 0, hm, dl, co, ch, mx, db, 0) + H(up) + A(*thr) + B(kind) + H(lim) + B(sh, at, th, bo, hint)
    d += H(len(CRANES))
    for (ln, lim, sw, ret, wid, hang, drop, sway, thr, view, fr, to, car, carp, pl, sp, st, sl,
         rail, drift, steps, hint) in CRANES:
        d += B(0) + A(0, 0) + A(0, 0) + H(ln, lim) + B(sw, ret, wid, hang, drop, sway) + A(*thr) + B(view)
        d += H(fr, to) + B(car, carp, pl, sp, st, sl, rail, drift, steps, hint)
    return d + H(0)   # no stage records


def l_file():
    d = H(len(KEYS)) + B(*KEYS) + B(0, len(HUD)) + b''.join(rec(png(*i)) for i in HUD)
    d += H(4) + b''.join(B(4) + H(len(MIDI)) + MIDI + B(0) + H(1) + B(e) + H(0) for e in range(4))
    return d + levels()


def main():
    files = {'l': l_file(), 'spr': spr(), 'font': font(), 'lang': H(2) + U('zh') + U('en'),
             'text__zh.txt': text(0), 'text__en.txt': text(1),
             'lm': rec(png(100, 40, (20, 120, 200))) + rec(png(16, 8, (250, 180, 0))),
             'br': png(96, 48, (60, 160, 90)), 'lingdong': png(96, 48, (200, 60, 60))}
    files.update(image_files())
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-14s %6d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
