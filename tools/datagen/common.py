"""Shared writers for the data generator: big-endian fields, placeholder PNG art, silent MIDI."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "..", "src", "main", "resources", "bin")


class Out:
    """A big-endian byte buffer with the writes of java.io.DataOutputStream."""

    def __init__(self):
        self.data = bytearray()

    def byte(self, v):
        self.data += struct.pack(">b", v) if v < 128 else struct.pack(">B", v)
        return self

    def short(self, v):
        self.data += struct.pack(">h", v) if v < 32768 else struct.pack(">H", v)
        return self

    def int(self, v):
        self.data += struct.pack(">i", v) if v < 2 ** 31 else struct.pack(">I", v)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def utf(self, s):
        b = s.encode("utf-8")  # modified UTF-8 equals UTF-8 for text without NUL or supplementary chars
        self.short(len(b))
        self.data += b
        return self

    def raw(self, b):
        self.data += bytes(b)
        return self

    def table(self, blocks, width=4, start=0):
        """The offsets of the blocks and of their end (from start, int or short), then the blocks."""
        pos = start
        for b in list(blocks) + [b""]:
            (self.int if width == 4 else self.short)(pos)
            pos += len(b)
        for b in blocks:
            self.raw(b.data if isinstance(b, Out) else b)
        return self

    def __len__(self):
        return len(self.data)


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(data))


def png(width, height, rgb=(128, 128, 128), border=None):
    """A plain coloured rectangle (optionally with a 1-px border) as PNG bytes."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            edge = border is not None and (x in (0, width - 1) or y in (0, height - 1))
            rows += bytes(border if edge else rgb)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows))) + chunk(b"IEND", b""))


def silent_midi():
    """A format-0 MIDI file whose one track holds only a one-beat rest and its end."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track)
