#!/usr/bin/env python3
"""Builds the game's data files from the readable sources beside this script.

- images.txt: blank placeholder images, one a line: `<path> <width> <height> <rrggbb>`; a path
  `pack:/name.png` goes into that pack, a path `/name.png` into the jar root. Several colours
  `<rrggbb>,<rrggbb>,...` paint equal bands left to right (a tileset of 16-pixel tiles, one a colour).
- <pack>/ (lg, co, ma, m1): every file becomes an entry of src/main/resources/<pack>.pak under its file
  name. A `.tbl` file is a table: one record a line of whitespace-separated integers (`#` starts a
  comment); it is stored under its name without `.tbl` as: record count (2 bytes), columns (1 byte),
  then each field as a big-endian int. A `.s` script has its line ends stored as CR. A `.map` file is
  a map in text: a line `<width> <height>`, then one line a row of cells `ground` or `ground:object`
  (tile numbers from 1, 0 none; a negative number blocks the cell), then one line a map text
  `<x> <y> <script name>` (a door or trigger); it is stored in the map format of script command 4.
- asp.txt: animations, one a line: `<name> <frame width> <frame height> <ticks a frame>...`, written as
  /<name>.asp (three big-endian shorts: width, height, frame count; then one byte a frame).
- /start.mid: placeholder title music, a standard MIDI file (format 0) of a few quarter notes.
Run from anywhere: python3 data/build.py
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def png(width, height, rgb):
    bands = [bytes.fromhex(c) for c in rgb.split(',')]
    row = b''.join(bands[x * len(bands) // width] for x in range(width))
    raw = b''.join(b'\0' + row for _ in range(height))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def table(text):
    rows = []
    for line in text.splitlines():
        line = line.split('#')[0].split()
        if line:
            rows.append([int(v) for v in line])
    columns = max(len(r) for r in rows)
    data = struct.pack('>HB', len(rows), columns)
    for r in rows:
        data += b''.join(struct.pack('>i', v) for v in r + [0] * (columns - len(r)))
    return data


def tilemap(text):
    rows = [l.split('#')[0].split() for l in text.splitlines()]
    rows = [r for r in rows if r]
    width, height = int(rows[0][0]), int(rows[0][1])
    data = struct.pack('bbbb', width, height, 16, 16)
    for row in rows[1:1 + height]:
        for cell in row:
            ground, _, layer = cell.partition(':')
            data += struct.pack('bb', int(ground), int(layer or 0))
    texts = rows[1 + height:]
    data += struct.pack('b', len(texts))
    for x, y, name in texts:
        data += struct.pack('>hb', int(y) * width + int(x), len(name)) + name.encode('ascii')
    return data


def midi(notes):
    track = b'\x00\xc0\x00'  # program 0
    for note in notes:
        track += bytes([0, 0x90, note, 80, 96, 0x80, note, 0])  # on, then off 96 ticks (a beat) later
    track += b'\x00\xff\x2f\x00'  # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def pack(entries):
    index = b''.join(struct.pack('>I', len(b)) + k.encode('ascii') + b'\r' for k, b in entries)
    body = b''.join(b for k, b in entries)
    return struct.pack('>III', 12 + len(index) + len(body), len(index), len(entries)) + index + body


def main():
    packs = {}
    for name in sorted(os.listdir(HERE)):
        folder = os.path.join(HERE, name)
        if os.path.isdir(folder):
            entries = packs.setdefault(name, [])
            for entry in sorted(os.listdir(folder)):
                data = open(os.path.join(folder, entry), 'rb').read()
                if entry.endswith('.tbl'):
                    entry, data = entry[:-4], table(data.decode('utf-8'))
                elif entry.endswith('.map'):
                    data = tilemap(data.decode('utf-8'))
                elif entry.endswith('.s'):
                    data = b'\r'.join(l.rstrip(b'\r') for l in data.split(b'\n'))
                entries.append((entry, data))
    for line in open(os.path.join(HERE, 'images.txt'), encoding='utf-8'):
        parts = line.split('#')[0].split()
        if not parts:
            continue
        path, width, height, colour = parts[0], int(parts[1]), int(parts[2]), parts[3]
        image = png(width, height, colour)
        if ':' in path:
            name, key = path.split(':')
            packs.setdefault(name, []).append((key[1:], image))
        else:
            open(os.path.join(OUT, path[1:]), 'wb').write(image)
    for line in open(os.path.join(HERE, 'asp.txt'), encoding='utf-8'):
        parts = line.split('#')[0].split()
        if parts:
            ticks = [int(v) for v in parts[3:]]
            open(os.path.join(OUT, parts[0].lstrip('/') + '.asp'), 'wb').write(
                struct.pack('>hhh', int(parts[1]), int(parts[2]), len(ticks)) + bytes(ticks))
    open(os.path.join(OUT, 'start.mid'), 'wb').write(midi([60, 64, 67, 72, 67, 64, 60]))
    for name, entries in packs.items():
        open(os.path.join(OUT, name + '.pak'), 'wb').write(pack(entries))


if __name__ == '__main__':
    main()
