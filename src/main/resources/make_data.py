#!/usr/bin/env python3
# Writes the game's data files beside this script: lang.dat, t0d.dat, s0d.dat,
# ld1.dat ... ld11.dat and the blank placeholder PNGs (formats: see the readers
# in TileMap and GameData). Run: python3 make_data.py
import os, struct, zlib

os.chdir(os.path.dirname(os.path.abspath(__file__)))
B = lambda v: struct.pack('>b', v)
H = lambda v: struct.pack('>h', v)
UTF = lambda s: struct.pack('>H', len(s.encode())) + s.encode()

TEXT = ["AZTECS", "New game", "Resume", "Continue", "High scores", "About", "Help", "Exit",
        "Enter your name", "Score", "-", "Options", "Sound fx", "Music", " on", " off", "Back",
        "Select", "Loading...", "The temple awakes!", "Level complete", "Game over",
        "Lives: $", "Time: $", "Score: $", "A platform adventure", "Thanks for playing",
        "Made for MIDP 2.0 phones",
        "Walk with 4 and 6, jump with 2, 1 and 3, crouch with 8. 5 picks up, reads signs, "
        "pulls switches and grabs blocks. 0 draws or sheathes your weapon, 5 then strikes. "
        "Once the weapon is levelled, 7 fires the companion beam when the stamina bar is full. "
        "Gold gives score, five of them a life. Water and long falls kill. "
        "The right soft key pauses the game.",
        "Press 5 to pick things up. Stand at a sign and press 5 to read it.",
        "Pull the switch with 5 to open the gate ahead.",
        "Grab a block with 5, then push or pull it.",
        "Draw your weapon with 0 and strike with 5.",
        "Beware of the spider and the turrets.",
        "The guardian holds the key to the exit.",
        "A skull opens the hidden path.",
        "Falling platforms do not wait.",
        "The last temple lies ahead.",
        "Touch the sign to leave the temple.",
        "The high priest falls, and the temple is freed. A friend comes to take you home.",
        "You fall before the high priest. A friend comes to carry you home.",
        "Version ", "Save", "Press any key"]
open('lang.dat', 'wb').write(struct.pack('>i', len(TEXT)) + b''.join(UTF(t) for t in TEXT))

# tiles: terrain (0 solid, 1 floor, 2 deadly, 3 air), sheet row, column
terrain = [0] * 63
terrain[1] = 1
for t in (21, 22, 34, 35):
    terrain[t] = 2
for t in (39, 40, 47, 48, 53, 54, 55, 56):
    terrain[t] = 3
open('t0d.dat', 'wb').write(B(63) + b''.join(B(t) + B(0) + B(0) for t in terrain))

# sprites: type -> (animations, frame sizes)
def pair(right, left, n):
    return [right if k % 2 == 0 else left for k in range(n)]
HUMAN = [[0, 1], [4, 5], [3, 3], [7, 7], [3, 2, 3], [7, 6, 7], [3, 2, 3], [7, 6, 7], [8, 8], [9, 9]]
player = pair([0, 1], [42, 43], 52)
for k in (10, 20, 22, 26, 46):
    player[k], player[k + 1] = [20, 20], [62, 62]
for k in (12, 14):
    player[k], player[k + 1] = [0, 30, 30], [42, 72, 72]
player[16] = [0, 1, 2, 3, 4, 5]
for k in (4, 26, 34):  # long idle loops: an idle loop's end lets a queued action go
    player[k], player[k + 1] = [player[k][0]] * 16, [player[k + 1][0]] * 16
for k in (30, 32):  # drawing and sheathing outlast a tap of 0, whose command repeats while held
    player[k], player[k + 1] = [0, 0, 0, 1, 1, 1], [42, 42, 42, 43, 43, 43]
S = {0: (player, [(16, 18) if f in (20, 62) else (16, 30) for f in range(84)])}
for t, size in ((1, (16, 30)), (2, (16, 30)), (3, (16, 30)), (4, (16, 16)), (5, (16, 20)),
                (10, (16, 30)), (11, (16, 30)), (12, (18, 32))):
    S[t] = (HUMAN, [size] * 10)
S[6] = ([[0]], [(20, 20)])
S[7] = ([[0, 1, 2, 2, 2, 2]], [(20, 12)] * 3)
S[8] = S[9] = ([[0]], [(16, 16)])
for t in range(13, 19):
    S[t] = ([[0, 1]], [(12, 12)] * 3)
S[19] = ([[0], [1]], [(20, 30)] * 2)
S[20] = S[42] = ([[0]], [(20, 30)])
S[21] = ([[0]], [(20, 20)])
S[22] = ([[0], [1]], [(12, 20)] * 2)
S[23] = ([[0, 1, 2]], [(12, 12)] * 3)
S[24] = ([[0, 1, 2, 1, 0]], [(4, 4)] * 3)
S[25] = ([[0, 1], [2, 3], [4, 5], [6, 7], [8], [9], [10], [11]], [(10, 6)] * 13)
for t, size in ((26, (8, 4)), (27, (8, 4)), (28, (6, 4)), (29, (10, 6))):
    S[t] = ([[0, 1, 2], [0, 1, 2]], [size] * 3)
S[30] = ([[0, 1], [2, 3]], [(16, 30)] * 4)
for t in (31, 32, 33):
    S[t] = ([[0], [0, 1, 2]], [(20, 60), (20, 30), (0, 0)])
S[34] = ([[0]], [(14, 14)])
for t in (35, 36, 37):
    S[t] = ([[0]], [(16, 16)])
for t in (38, 39, 40, 41):
    S[t] = ([[0]], [(12, 12)] * 10)
S[43] = ([[0], [1], [2], [3]], [(20, 60)] * 4)
out, total = B(44), 0
for t in range(44):
    out += B(len(S[t][0])) + b''.join(B(len(a)) + b''.join(B(f) for f in a) for a in S[t][0])
    total += len(S[t][1])
out += H(44 + 5 * total)
for t in range(44):
    out += H(len(S[t][1])) + b''.join(H(0) + H(h) + H(w) + H(h) + H(0) for w, h in S[t][1])
open('s0d.dat', 'wb').write(out)

# levels: map rows ('#' solid, '-' floor, '~' water, '.' air), then objects
# (type, column, row of the cell the object stands on, extra bytes); a chaser hovers
# its speed above the floor, or its first step down would block it
TILE = {'#': 0, '-': 1, '~': 21, '.': 39}
def mover(behaviour, flags, drop, damage, health, score):
    return B(behaviour) + B(flags) + B(drop) + H(damage) + H(health) + H(score)
def level(n, rows, objects):
    cols = len(rows[0])
    out = H(cols * len(rows)) + H(cols * 20) + H(len(rows) * 20)
    out += b''.join(B(TILE[c]) for r in rows for c in r) + H(len(objects))
    for t, col, row, extra in objects:
        out += B(t) + H(col * 20 + (2 if t in (0, 13, 14, 15, 16, 17, 18) else 0)) + H(int(row * 20) + (10 if t == 7 else 0)) + extra
    open('ld%d.dat' % n, 'wb').write(out)
def room(cols, rows=8, extra=()):
    m = [['#'] * cols] + [['#', '#'] + ['.'] * (cols - 4) + ['#', '#'] for _ in range(rows - 2)] + [['#'] * cols]
    for r, c, ch in extra:
        m[r][c] = ch
    return [''.join(r) for r in m]
START, EXIT = (0, 2, 7, b''), lambda c: (19, c, 7, B(127))
SIGN = lambda c, s: (19, c, 7, B(s))

level(1, room(40, extra=[(6, 17, '#'), (6, 18, '#'), (5, 20, '#'), (5, 21, '#'), (5, 22, '#'),
                         (7, 27, '~')]),
      [START, SIGN(4, 29)] + [(13, c, 7, B(0)) for c in range(5, 10)] +
      [(14, 10, 7, B(0)), (17, 11, 7, B(0)), (16, 12, 7, B(0)), (18, 16, 7, B(0)),
       (20, 14, 7, B(126)), (22, 15, 7, B(31)), SIGN(13, 30), (6, 36, 7, mover(0, 0, 0, 0, 0, 0)),
       (43, 29, 7, mover(0, 0, 0, 0, 24, 10)), (5, 32, 7, mover(1, 1, 14, 2, 12, 50)),
       (31, 33, 7, mover(0, 0, 0, 0, 0, 0)), EXIT(34)])
# level 2: a falling platform over one pit, a plain pit five rows deep, enemies
ground = [(r, c, '#') for r in range(7, 12) for c in range(2, 46) if c not in (8, 12)]
level(2, room(48, 13, extra=ground),
      [START, (20, 5, 7, B(126)), (7, 8, 7, mover(0, 0, 0, 0, 0, 0)),
       (5, 16, 6.7, mover(3, 1, 13, 2, 12, 40)), (5, 20, 5, mover(6, 1, 0, 2, 12, 40)),
       (4, 24, 4, mover(5, 1, 0, 2, 12, 40)), (3, 28, 7, mover(1, 9, 0, 2, 24, 60)),
       (1, 32, 7, mover(2, 4, 0, 2, 24, 70)), (2, 36, 7, mover(2, 2, 16, 2, 24, 70)),
       (8, 39, 7, mover(0, 16, 0, 0, 0, 0)), SIGN(41, 33), EXIT(43)])
BOSS = lambda t, c: (t, c, 7, mover(2, 2, 0, 2, 60, 300))
level(3, room(24), [START, (15, 6, 7, B(0)), SIGN(8, 34), BOSS(10, 14), EXIT(20)])
level(4, room(16), [START, (9, 8, 6, mover(0, 16, 0, 0, 0, 0)), EXIT(12)])
level(5, room(14), [START, (13, 6, 7, B(0)), EXIT(10)])
level(6, room(14), [START, (21, 6, 6, B(0)), EXIT(10)])
level(7, room(24), [START, (15, 6, 7, B(0)), SIGN(8, 35), BOSS(11, 14), EXIT(20)])
level(8, room(14), [START, SIGN(6, 36), EXIT(10)])
level(9, room(14), [START, (42, 6, 7, B(0)), EXIT(10)])
level(10, room(14), [START, SIGN(6, 37), EXIT(10)])
level(11, room(24), [START, SIGN(6, 38), (12, 14, 7, mover(3, 0, 0, 2, 60, 500))])

# art: blank placeholders, one flat colour each
def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    open(name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
for name, w, h, rgb in (('z', 16, 30, (230, 190, 60)), ('f01', 12, 12, (120, 220, 255)),
                        ('s', 16, 16, (255, 215, 0)), ('t00', 20, 20, (140, 100, 60)),
                        ('vin', 8, 8, (200, 200, 200)), ('sd', 8, 8, (52, 80, 84)),
                        ('intro', 100, 30, (160, 60, 40)), ('logo', 120, 40, (200, 160, 40)),
                        ('e03', 16, 30, (180, 40, 40)), ('e04', 16, 16, (90, 40, 120)),
                        ('e05', 16, 20, (200, 90, 30)), ('e06', 20, 20, (120, 120, 120)),
                        ('e07', 20, 12, (150, 120, 90)), ('e08', 16, 16, (80, 80, 80)),
                        ('b03', 18, 32, (150, 20, 20)), ('a01', 20, 30, (90, 160, 90)),
                        ('s01', 20, 20, (60, 140, 140)), ('s02', 20, 60, (110, 90, 70)),
                        ('s04', 16, 30, (240, 240, 240)), ('s05', 20, 60, (160, 130, 100)),
                        ('m01', 12, 12, (200, 200, 220))):
    png(name + '.png', w, h, rgb)
