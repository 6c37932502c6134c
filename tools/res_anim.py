"""a.bin (Animation.load) and sp.bin (StagePool): placeholder animations and sprite pools.

a.bin entry = animation slot 0..44 (slot = actor type; 100 -> 10, 200/300/400 -> 26; 33/34 the
dialogue portraits): byte 0, byte pool resId, short frameCount, per frame {short parts, per part
{short sprite, byte dx, byte dy}}, short seqCount, per sequence {byte kind, flags, x, y, hasClip,
[byte attack box left, top, right, bottom], short steps, steps x u1 frame}, shorts body box left,
top, right, bottom (px, relative to the feet origin). Big-endian.
sp.bin entry = pool resId (slot n uses pool n; 45 UI sheet, 46 banner, 47 scene portrait): u2
frame count, per frame u2 x, y, w, h, then a PNG holding the frames side by side.
"""
import colorsys, struct, zlib

# class: (body w, h, sequences (one per state), attack sequences ("all" = every one), attack box
# L,T,R,B facing right, steps per sequence, {sequence: steps})
PLAYER2 = (16, 32, 40, {5, 9, 19, 20, 21, 23, 24, 32}, (0, -28, 24, -4), 4,
           {9: 6, 23: 10, 24: 6, 26: 6, 28: 8, 33: 6, 35: 8, 36: 8, 39: 8})
PLAYER = (16, 32, 32, {2, 19, 20, 21, 23, 24}, (0, -28, 24, -4), 4, {23: 8})
PLAYER3 = (24, 40, 14, {2, 3, 4, 5, 6}, (0, -36, 28, 0), 4, {})
BOSS = lambda w, h, attacks, box: (w, h, 10, attacks, box, 4, {5: 6})
MELEE = (0, -28, 24, -4)
MOB = lambda w, h, steps=4: (w, h, 8, "all", (-w // 2, -h, w // 2, 0), steps, {})
GENERIC = (16, 16, 8, (), (0, 0, 0, 0), 4, {})
ACTORS = {0: PLAYER2, 10: PLAYER, 26: PLAYER3,
          1: BOSS(16, 32, {2}, MELEE), 2: BOSS(16, 32, (), MELEE), 3: BOSS(16, 32, {2}, MELEE),
          4: BOSS(16, 32, {3}, MELEE), 5: BOSS(16, 16, (), MELEE), 6: BOSS(16, 32, (), MELEE),
          7: BOSS(16, 32, (), MELEE), 8: BOSS(20, 36, {3}, MELEE), 9: BOSS(20, 36, (), MELEE),
          14: BOSS(8, 8, "all", (-4, -8, 4, 0)), 15: BOSS(16, 16, "all", (-8, -16, 8, 0)),
          30: BOSS(16, 16, (), MELEE), 38: BOSS(16, 32, (), MELEE),
          11: MOB(12, 12, 6), 12: MOB(8, 8), 13: MOB(8, 4), 16: MOB(32, 16), 17: MOB(16, 32),
          18: MOB(16, 16), 19: MOB(12, 12), 20: MOB(24, 24, 6), 21: MOB(8, 8), 22: MOB(12, 12),
          23: MOB(12, 12), 24: MOB(32, 32, 12), 25: MOB(16, 16), 27: MOB(16, 16), 28: MOB(16, 16),
          29: MOB(16, 32), 31: MOB(12, 12), 32: MOB(32, 8), 37: MOB(12, 12, 6), 39: MOB(12, 12),
          40: MOB(16, 16, 6),
          33: (40, 56, 6, (), (0, 0, 0, 0), 1, {}), 34: (40, 56, 6, (), (0, 0, 0, 0), 1, {})}

# seven-segment digits for the UI sheet: segment rects in a 6x8 cell, digit -> segments a..g
SEGMENTS = [(1, 0, 4, 1), (5, 1, 1, 3), (5, 4, 1, 3), (1, 7, 4, 1), (0, 4, 1, 3), (0, 1, 1, 3), (1, 3, 4, 1)]
DIGITS = [0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F]


def flat(w, h, rgb):
    return (w, h, [(0, 0, w, h, rgb)])


# UI sheet frames (ObjectPool.spriteSheet), sized from the offsets GameScreen and Player2 draw at
UI = ([flat(100, 20, 0x1A3A5A), flat(19, 20, 0x2E8B57), flat(13, 13, 0xFCFF4D)]     # 0 HUD panel, 1 box corner, 2 "press 5" mark
      + [(6, 8, [SEGMENTS[i][:4] + (0xFFFFFF,) for i in range(7) if DIGITS[d] >> i & 1]) for d in range(10)]  # 3-12 digits
      + [flat(12, 8, 0x72FFB6), flat(3, 4, 0xFFFFFF), flat(5, 10, 0xFCFF4D), flat(24, 14, 0xE0A040),  # 13 name tab, 14 bar cap, 15 score mark, 16 HUD face
         flat(12, 12, 0xFCFF4D), flat(5, 7, 0x008CFF)]                                  # 17 next arrow, 18 menu bar cap
      + [flat(8, 8, 0x808080)] * 9                                                       # 19-27 unused
      + [flat(10, 12, 0xFFFFFF), flat(4, 8, 0x8CFFFF)])                                  # 28, 29 menu cursor pieces


def sheet(frames):
    """Pool entry: frame table + PNG with the frames side by side (transparent elsewhere)."""
    width, height = sum(f[0] for f in frames), max(f[1] for f in frames)
    rows = [bytearray(4 * width) for _ in range(height)]
    table, x = b"", 0
    for w, h, rects in frames:
        table += struct.pack(">4H", x, 0, w, h)
        for rx, ry, rw, rh, rgb in rects:
            for y in range(ry, ry + rh):
                rows[y][4 * (x + rx):4 * (x + rx + rw)] = struct.pack(">I", rgb << 8 | 255) * rw
        x += w

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(b"".join(b"\0" + bytes(r) for r in rows))) + chunk(b"IEND", b""))
    return struct.pack(">H", len(frames)) + table + png


def colour(slot, shade):
    r, g, b = colorsys.hsv_to_rgb(slot * 0.618 % 1, 0.65, 0.95 - 0.04 * (shade % 8))
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def actor(slot):
    """(a.bin entry, sp.bin entry) of one slot: frame s shows sequence s (body plus, on attack
    sequences, the attack box as a second part); the pool holds one body frame per sequence and
    the attack frame last."""
    w, h, count, attacks, (l, t, r, b), steps, longer = ACTORS.get(slot, GENERIC)
    attacks = range(count) if attacks == "all" else attacks
    data = struct.pack(">bbh", 0, slot, count)
    for s in range(count):
        parts = [(s, -(w // 2), -h)] + ([(count, l, t)] if s in attacks else [])
        data += struct.pack(">h", len(parts)) + b"".join(struct.pack(">hbb", *p) for p in parts)
    data += struct.pack(">h", count)
    for s in range(count):
        box = struct.pack(">b4b", 1, l, t, r, b) if s in attacks else b"\0"
        n = longer.get(s, steps)
        data += struct.pack(">4b", 0, 0, 0, 0) + box + struct.pack(">h", n) + bytes([s]) * n
    data += struct.pack(">4h", -(w // 2), -h, w - w // 2, 0)
    pool = [flat(w, h, colour(slot, s)) for s in range(count)] + [flat(max(r - l, 1), max(b - t, 1), 0xFFFFC0)]
    return data, sheet(pool)


def main(pack, png):
    entries = [actor(slot) for slot in range(45)]
    pack("a.bin", [e[0] for e in entries])
    pack("sp.bin", [e[1] for e in entries] + [sheet(UI), sheet([flat(64, 77, 0xC08060)]), sheet([flat(64, 63, 0x60A0C0)])])
