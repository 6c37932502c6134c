"""level.bin (ObjectPool.create): one plain level per chapter 0..7.

Entry = chapter, big-endian: u2 cols, u2 rows, cols * rows tile ids (row major, 16 px tiles; 0 empty,
1 solid), u2 record count, per record u1 length + record ([0] type, [1-2] x px, [3-4] y px of the
feet, [5] state (0x80 faces left), [6] extraParam, [7..] per type; record 0 is the player), u2 event
count, per event 8 bytes: kind, u2 x px, u2 y px, three parameters. Event kinds: 0 tutorial card
(parameter 0: 1 move hint, 0 charge hint), 1 ambush (BossEnemy type, how many, spawn side of
BossEnemy.spawnAttackAt; y = the feet row they appear at), 2 checkpoint (y = top of the floor).
"""
import struct

COLS, ROWS, FLOOR = 64, 14, 12          # floor rows 12-13, its top at y 192
FLOOR_Y = FLOOR * 16


def record(kind, x, y, state=0, extra=0, tail=()):
    return bytes([kind]) + struct.pack(">HHBb", x, y, state, extra) + bytes(tail)


def event(kind, x, y, a=0, b=0, c=0):
    return struct.pack(">BHHbbb", kind, x, y, a, b, c)


def level(chapter):
    tiles = bytearray(COLS * ROWS)
    for r in range(ROWS):
        for c in range(COLS):
            if r >= FLOOR or c == 0 or c == COLS - 1:
                tiles[r * COLS + c] = 1
    records = [record(0, 40, FLOOR_Y),                                   # the player
               record(1, 320, FLOOR_Y, 0x80, 0, [1])]                    # enemy, drops health
    # pickups (health, antidote, key card) fill slots 2-14: the exit must be slot 15, the one door
    # MobSprite.collidesWith opens on touch, which ends the exit (Player2 state 39) re-arming itself
    records += [record((22, 23, 19)[k % 3], 144 + 56 * k, FLOOR_Y) for k in range(13)]
    records.append(record(17, COLS * 16 - 48, FLOOR_Y, 0, 0, [0, 0, 0, 4]))  # level exit: door kind 4
    events = [event(2, 480, FLOOR_Y),                                    # checkpoint
              event(1, 640, FLOOR_Y - 1, 1 + chapter % 3, 3, 3)]         # ambush of 3
    if chapter in (0, 2):
        events.insert(0, event(0, 96, FLOOR_Y, 1 if chapter == 2 else 0))
    return (struct.pack(">HH", COLS, ROWS) + bytes(tiles)
            + struct.pack(">H", len(records)) + b"".join(bytes([len(r)]) + r for r in records)
            + struct.pack(">H", len(events)) + b"".join(events))


def main(pack, png):
    pack("level.bin", [level(chapter) for chapter in range(8)])
