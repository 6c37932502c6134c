"""level.bin (ObjectPool.create): one plain level per chapter 0..7.

Entry = chapter, big-endian: u2 cols, u2 rows, cols * rows tile ids (row major, 16 px tiles; 0 empty,
1 solid), u2 record count, per record u1 length + record ([0] type, [1-2] x px, [3-4] y px of the
feet, [5] state (0x80 faces left), [6] extraParam, [7..] per type; record 0 is the player), u2 event
count, per event 8 bytes: kind, u2 x px, u2 y px, three parameters. Event kinds: 0 tutorial card
(parameter 0: 1 machine hint, 0 charge hint), 1 ambush (BossEnemy type, how many, spawn side of
BossEnemy.spawnAttackAt; y = the feet row they appear at), 2 checkpoint (y = top of the floor).

Record tails: BossEnemy 1-3, 6-9, 15, 38 and Player 10: [7] drop (1 health, 2 key card); MobSprite 16
platform: top tile, left tile, bottom tile, right tile, 1 = held until a switch lets it go (equal
left/right tiles move it up and down, equal top/bottom tiles left and right); 17 door: target tile x,
y, 1 = face left there, kind (0 teleport, 2 teleport once a switch opened it, 4 level exit); 18
switch: 1 = needs the key card, then three linked records (the middle one toggles each use); 25
turret: shape (1 a row of type 37 up to the target record, 2 shots), target record. Links name records
by label. The level exit must be record 15 (the door MobSprite.collidesWith opens on touch); records
2-14 left over are health pickups. Chapters 4 and 7 end with their boss (Player3), not a door; the
BossEnemy 30 beside it (it never moves) keeps BossEnemy.controlEnabled set, without which the
player's attacks hit nothing once the other enemies are gone.
"""
import struct

COLS, ROWS, F = 64, 14, 192          # floor rows 12-13, its top at y 192
L = 0x80                             # state bit: faces left
ROOM = 56                            # exit room: wall in this column, the exit door inside
INTO_ROOM = [58, 10, 0, 2]           # door tail: teleport into the exit room, opened by a switch

# label: (type, x, y, state, extra, tail)
CHAPTERS = [
    dict(room=True, blocks=[(40, 11, 44, 11)],          # 0: tutorial, the switch on a step, the door below it
         records=dict(e1=(1, 320, F, L, 0, [1]), e2=(2, 480, F, L, 0, [0]), hp=(22, 250, F, 0, 0, []),
                      sw=(18, 680, 176, 0, 0, [0, 0, "door", 0]), door=(17, 760, F, 0, 0, INTO_ROOM)),
         events=[(0, 96, F, 0), (2, 540, F), (0, 600, F, 1)]),
    dict(room=True, blocks=[],                          # 1: the key card from an enemy, the card door
         records=dict(e3=(3, 400, F, L, 0, [2]), e4=(4, 560, F, L, 0, []), rival=(10, 700, F, L, 0, [1]),
                      full=(22, 250, F, 1, 0, []), cure=(23, 300, F, 0, 0, []),
                      sw=(18, 800, F, 0, 0, [1, 0, "door", 0]), door=(17, 880, F, 0, 0, INTO_ROOM)),
         events=[(2, 480, F), (1, 620, F - 1, 1, 3, 3)]),
    dict(room=True, blocks=[],                          # 2: the machine opens the side door, teleport
         records=dict(e5=(5, 400, 96, L, 0, []), e6=(6, 560, F, L, 0, [1]), chaser=(100, 300, F, L, 0, []),
                      sw=(18, 780, F, 0, 0, [0, 0, "door", 0]), door=(17, 860, F, 0, 0, INTO_ROOM)),
         events=[(2, 480, F), (0, 700, F, 1)]),
    # 3: a ferry across a pit and a lift (held until its switch) up a wall too high to jump; both sit
    # in the floor, their tops flush with it, so the player walks on
    dict(room=False, blocks=[(48, 8, 49, 11)], pits=[(20, 12, 25, 12), (46, 12, 47, 12)],
         records=dict(e7=(7, 560, F, L, 0, [1]), e2=(2, 200, F, L, 0, [2]),
                      ferry=(16, 336, F + 16, 0, 0, [13, 21, 13, 24, 0]),
                      lift=(16, 752, F + 16, 0, 0, [8, 47, 13, 47, 1]),
                      sw=(18, 700, F, 0, 0, [0, 0, "lift", 0])),
         events=[(2, 440, F), (1, 600, F - 1, 2, 3, 3)]),
    dict(room=False, blocks=[], exit=False,             # 4: the boss with its dialogue (Player3 stages 1, 6, 3)
         records=dict(e9=(9, 400, F, L, 0, [1]), crate=(15, 520, F, 0, 0, [1]), boss=(26, 880, F, L, 0, []),
                      post=(30, 940, F, 0, 0, []),
                      hp=(22, 640, F, 1, 0, [])),
         events=[(2, 600, F)]),
    dict(room=True, blocks=[],                          # 5: turrets, the key card lying, a switch that stops a turret
         records=dict(rival=(10, 200, F, L, 0, [2]), card=(19, 300, F, 0, 0, []), post=(32, 470, F, 0, 0, []),
                      gun=(25, 600, F, L, 0, [1, "post"]), off=(18, 420, F, 0, 0, [0, 0, "gun", 0]),
                      e38=(38, 520, F, L, 0, [1]), e14=(14, 700, 120, L, 0, []),
                      sw=(18, 800, F, 0, 0, [1, 0, "door", 0]), door=(17, 870, F, 0, 0, INTO_ROOM)),
         events=[(2, 380, F), (1, 650, F - 1, 4, 2, 3)]),
    dict(room=False, blocks=[],                         # 6: an open teleport door, props, more turrets
         records=dict(warp=(17, 300, F, 0, 0, [30, 10, 0, 0]), p27=(27, 150, F, 0, 0, []), p28=(28, 200, F, 0, 0, []),
                      p29=(29, 600, F, 0, 0, []), e8=(8, 560, F, L, 0, [2]),
                      e9=(9, 820, F, L, 0, [1]), shots=(25, 420, F, L, 0, [2, 0]),
                      mark=(27, 760, 96, 0, 0, []), up=(25, 760, F, 3, 0, [1, "mark"])),
         events=[(2, 520, F), (1, 700, F - 1, 8, 2, 3)]),
    dict(room=False, blocks=[], exit=False,             # 7: the final boss (Player3 stages 2, 4), then the end
         records=dict(e1=(1, 300, F, L, 0, [1]), hp=(22, 560, F, 1, 0, []), boss=(26, 880, F, L, 0, []),
                      post=(30, 940, F, 0, 0, [])),
         events=[(2, 600, F)]),
]


def tiles(ch):
    t = bytearray(COLS * ROWS)
    for r in range(ROWS):
        for c in range(COLS):
            t[r * COLS + c] = r >= 12 or c in (0, COLS - 1) or (ch["room"] and c == ROOM)
    for rects, v in ((ch["blocks"], 1), (ch.get("pits", []), 0)):
        for c0, r0, c1, r1 in rects:
            for r in range(r0, r1 + 1):
                t[r * COLS + c0:r * COLS + c1 + 1] = bytes([v]) * (c1 - c0 + 1)
    return t


def records(ch):
    labels = list(ch["records"])
    if ch.get("exit", True):            # pad with pickups so the exit door lands in slot 15
        pads = ["pad%d" % k for k in range(14 - len(labels))]
        labels = labels[:14] + pads + ["exit"] + labels[14:]
    rec = dict(ch["records"], exit=(17, 984, F, 0, 0, [0, 0, 0, 4]))
    rec.update((p, (22, 100 + 48 * k, F, k % 2, 0, [])) for k, p in enumerate(l for l in labels if l.startswith("pad")))
    out = [(0, 40, F, 0, 0, [])] + [rec[l] for l in labels]
    return [bytes([t]) + struct.pack(">HHBb", x, y, s, e) + bytes(v if isinstance(v, int) else 1 + labels.index(v) for v in tail)
            for t, x, y, s, e, tail in out]


def event(kind, x, y, a=0, b=0, c=0):
    return struct.pack(">BHHbbb", kind, x, y, a, b, c)


def level(ch):
    recs = records(ch)
    return (struct.pack(">HH", COLS, ROWS) + bytes(tiles(ch))
            + struct.pack(">H", len(recs)) + b"".join(bytes([len(r)]) + r for r in recs)
            + struct.pack(">H", len(ch["events"])) + b"".join(event(*e) for e in ch["events"]))


def main(pack, png):
    pack("level.bin", [level(ch) for ch in CHAPTERS])
