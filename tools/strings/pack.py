#!/usr/bin/env python3
# Packs tools/strings/<lang>.txt into src/main/resources/strings_<lang>.sbin (Python 3, stdlib only).
# .sbin, as GameCanvas.loadStrings reads it (little-endian): short count (= strings + 1), short 0,
# count short offsets (offsets[0] = 0, string i = bytes offsets[i]..offsets[i+1]), then the text bytes.
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
LANGS = ('en', 'fr', 'it', 'de', 'es')
LAST = 183  # highest id the game reads
SHORT = set(range(11, 19)) | set(range(60, 66)) | set(range(85, 97)) | set(range(104, 127))

def load(lang):
    texts = [''] * (LAST + 1)
    path = os.path.join(HERE, lang + '.txt')
    for n, line in enumerate(open(path, encoding='latin-1'), 1):
        line = line.rstrip('\r\n')
        if not line.strip() or line.startswith('#'):
            continue
        sid, _, text = line.partition(' ')
        i = int(sid)
        if not 0 <= i <= LAST:
            sys.exit('%s:%d: id %d out of 0..%d' % (path, n, i, LAST))
        if len(text) > 1 and text[0] == text[-1] == '"':
            text = text[1:-1]
        bad = [c for c in text if not 32 <= ord(c) <= 126]
        if bad:
            sys.exit('%s:%d: not printable ASCII: %r' % (path, n, ''.join(bad)))
        if i in SHORT and len(text) > 18:
            print('%s:%d: warning: id %d longer than 18 chars' % (path, n, i))
        texts[i] = text
    return texts

def pack(texts):
    data = b''.join(t.encode('ascii') for t in texts)
    offsets = [0]
    for t in texts:
        offsets.append(offsets[-1] + len(t))
    if offsets[-1] > 32767:
        sys.exit('text too long for short offsets')
    return struct.pack('<hh%dh' % len(offsets), len(offsets), 0, *offsets) + data

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for lang in sys.argv[1:] or LANGS:
        blob = pack(load(lang))
        with open(os.path.join(OUT, 'strings_%s.sbin' % lang), 'wb') as f:
            f.write(blob)
        print('strings_%s.sbin: %d bytes' % (lang, len(blob)))
