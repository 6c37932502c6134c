#!/usr/bin/env python3
"""Writes the game's /res packs (src/main/resources/res/*.bin) in their plainest working form.

Pack format, read by ByteUtil.openResource: big-endian; u2 entry count, then one u4 length per
entry, then the entries' bytes in order. Images are PNG entries, flat one-colour placeholders;
sounds are short WAV tones. Run: python3 tools/makeres.py
"""
import os, struct, zlib, math, importlib, glob, sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def pack(name, entries):
    data = struct.pack(">H", len(entries)) + b"".join(struct.pack(">I", len(e)) for e in entries)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data + b"".join(entries))


def png(w, h, rgb):
    """A w x h PNG of one colour (0xRRGGBB), or fully transparent when rgb is None."""
    alpha = rgb is not None
    pixel = struct.pack(">I", rgb << 8 | 255) if alpha else b"\0\0\0\0"
    raw = b"".join(b"\0" + pixel * w for _ in range(h))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    pcm = bytes(128 + int(60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", n) + pcm)


def main():
    os.makedirs(OUT, exist_ok=True)
    # logo.bin: 0 splash, 1 small logo (drawn at 15,15), 2 logo with publisher line, 3 last splash
    pack("logo.bin", [png(176, 220, 0x202040), png(40, 40, 0xC0C0C0), png(176, 220, 0x204020), png(176, 220, 0x402020)])
    # img.bin: 0 menu background, 1 title caption, 2 game title
    pack("img.bin", [png(176, 220, 0x305070), png(120, 16, 0xE0E0E0), png(140, 48, 0xC04020)])
    # sound.bin: 0 music, 1-9 effects
    pack("sound.bin", [wav(220, 2000)] + [wav(300 + 80 * i, 120) for i in range(1, 10)])
    # the other packs come from the res_*.py modules beside this file, each with a main(pack, png)
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    for path in sorted(glob.glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), "res_*.py"))):
        importlib.import_module(os.path.basename(path)[:-3]).main(pack, png)


if __name__ == "__main__":
    main()
