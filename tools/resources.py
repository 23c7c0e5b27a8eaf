#!/usr/bin/env python3
"""Packages the manifest, res and assets with Debian's aapt into the file Robolectric loads.

aapt always makes the attr type number 1, even when it is empty, while R.java gives the colour
type that id (color 0x7f01....); so after aapt has packaged the resources this swaps the ids of
the attr and color types in resources.arsc: their names in the type string pool, the ids of
their type chunks and every reference to them. res/values/public.xml pins the other ids.
Usage: resources.py OUTPUT.ap_
"""
import os, struct, subprocess, sys, zipfile

def u16(data, at): return struct.unpack_from("<H", data, at)[0]
def u32(data, at): return struct.unpack_from("<I", data, at)[0]

def chunks(data, start, end):
    while start < end:
        yield start, u16(data, start), u32(data, start + 4)
        start += u32(data, start + 4)

def pool_names(data, pool):
    count, flags, strings = u32(data, pool + 8), u32(data, pool + 16), u32(data, pool + 20)
    names = []
    for i in range(count):
        at = pool + strings + u32(data, pool + u16(data, pool + 2) + 4 * i)
        if flags & 0x100:  # UTF-8: character length, byte length, bytes
            size = data[at + 1]
            names.append(bytes(data[at + 2:at + 2 + size]).decode())
        else:
            names.append(bytes(data[at + 2:at + 2 + 2 * u16(data, at)]).decode("utf-16-le"))
    return names

def swap(arsc):
    data = bytearray(arsc)
    for package, kind, size in chunks(data, u16(data, 2), len(data)):
        if kind != 0x0200:
            continue
        pool = package + u32(data, package + 268)
        names = pool_names(data, pool)
        attr, color = names.index("attr"), names.index("color")
        offsets = pool + u16(data, pool + 2)
        first, second = u32(data, offsets + 4 * attr), u32(data, offsets + 4 * color)
        struct.pack_into("<II", data, pool + 16, u32(data, pool + 16) & ~1, u32(data, pool + 20))
        struct.pack_into("<I", data, offsets + 4 * attr, second)
        struct.pack_into("<I", data, offsets + 4 * color, first)
        ids = {attr + 1: color + 1, color + 1: attr + 1}
        for chunk, kind, length in chunks(data, package + u16(data, package + 2), package + size):
            if kind in (0x0201, 0x0202):
                data[chunk + 8] = ids.get(data[chunk + 8], data[chunk + 8])
            if kind == 0x0201:
                for at in range(chunk + u16(data, chunk + 2), chunk + length - 3, 4):
                    word = u32(data, at)
                    if word >> 24 == 0x7f and (word >> 16) & 0xff in ids:
                        struct.pack_into("<I", data, at, 0x7f000000 | ids[(word >> 16) & 0xff] << 16 | word & 0xffff)
    return bytes(data)

path = sys.argv[1]
os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                *(["-A", "src/main/assets"] if os.path.isdir("src/main/assets") else []),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", path], check=True)
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, "w") as target:
    for info, content in entries:
        target.writestr(info, swap(content) if info.filename == "resources.arsc" else content)
