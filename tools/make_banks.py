#!/usr/bin/env python3
"""Writes the resource banks (src/main/resources/<n>) in SpriteBank's format: the menu data, the frame
tables and their images (blank placeholders: plain paletted PNGs, each frame one flat colour) and the
palettes that CodeGameScreen swaps in. Run it from the project folder after changing the data here."""
import struct
import zlib

OUT = "src/main/resources/"


def png(width, height, palette, frames):
    """A paletted PNG of the frames side by side; frames are (width, colour index) pairs."""
    row = b"".join(bytes([colour]) * w for w, colour in frames).ljust(width, b"\0")
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb(palette)) + chunk(b"IDAT", zlib.compress((b"\0" + row) * height))
            + chunk(b"IEND", b""))


def rgb(colours):
    return b"".join(struct.pack(">I", c)[1:] for c in colours)


def frame_table(image_entry, frames):
    """Frames are (offset x, offset y, width, height), laid side by side in the image; offsets are one
    signed byte each, the region x, y, width, height two bytes each; the box fields are left out."""
    columns = [[f[0] for f in frames], [f[1] for f in frames], [], [0] * len(frames),
               [f[2] for f in frames], [f[3] for f in frames]]
    x = 0
    for f in frames:
        columns[2].append(x)
        x += f[2]
    table = b"".join(struct.pack(">%db" % len(c), *c) for c in columns[:2])
    table += b"".join(struct.pack(">%dH" % len(c), *c) for c in columns[2:])
    flags = 1 << 2 | 1 << 5 | 1 << 6  # no box fields; the two offsets one byte each
    return struct.pack(">HBhHH", image_entry, 0, len(table) + 4, flags, len(frames)) + table


def sprites(entry, frames, palette, colours=None):
    """A frame table at entry and its image at entry + 2 (frames of one height)."""
    colours = colours or [0] * len(frames)
    image = png(sum(f[2] for f in frames), frames[0][3], palette, [(f[2], c) for f, c in zip(frames, colours)])
    return {entry: frame_table(entry + 2, frames), entry + 2: image}


def bank(n, entries):
    data = [entries.get(i, b"") for i in range(max(entries) + 1)]
    with open(OUT + str(n), "wb") as f:
        f.write(struct.pack(">BH", 1, len(data)) + b"".join(struct.pack(">I", len(d)) for d in data))
        f.write(bytes(len(data)) + struct.pack(">I", sum(map(len, data))) + b"".join(data))


def ints(values, cols):
    return struct.pack(">bi%di" % len(values), cols, len(values), *values)


# menu headers [id, first row, rows, flags]; entries [id, header, kind (1 opens header arg), arg, text id]
bank(1, {0: ints([1, 0, 3, 0,
                  2, 0, 3, 0], 4),
         1: ints([200, 1, 1, 2, 10,   # Play: the Play menu
                  201, 1, 0, 0, 11,   # Name
                  203, 1, 0, 0, 12,   # More games (when the JAD has pages)
                  700, 2, 0, 0, 13,   # Easy: difficulty 0
                  701, 2, 0, 2, 14,   # Normal: difficulty 2
                  702, 2, 0, 1, 15], 5)})  # Hard: difficulty 1
LIT, UNLIT = 0xFF9900, 0xC0C0C0
bank(2, sprites(6, [(0, 0, 10, 10)] * 2, [UNLIT, LIT], [0, 1]))  # the digits 0 and 1
bank(3, {16: rgb([0xCC6600, 0, 0xFFCC00]), 17: rgb([0x808080, 0, 0xE0E0E0])})  # lit / unlit tiles
bank(4, {19: rgb([0x000000]), 23: rgb([0xFFFFFF])})  # lit / unlit font
arrows = sprites(2, [(-3, 0, 7, 4), (-3, -4, 7, 4)], [0x000000])
panel = sprites(3, [(0, 0, 4, 4)] * 8, [0x808080, 0, 0xE0E0E0])
bank(5, dict(list(arrows.items()) + list(panel.items())))
bank(9, sprites(1, [(0, 0, 6, 9)] * 95, [0x000000]))  # a font: ' ' to '~'
bank(17, sprites(0, [(0, -4, 8, 8), (-8, -4, 8, 8), (0, 0, 8, 8), (-6, -8, 12, 8), (-8, 0, 8, 8)], [0x0060C0]))
with open(OUT + "ad0.png", "wb") as f:
    f.write(png(120, 60, [0x0060C0], [(120, 0)]))
