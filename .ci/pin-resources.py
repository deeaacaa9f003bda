#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml: every resource that res/ defines (and every id that
res/ or the Java sources name) is pinned to the id that the first commit's R.java gives it."""
import os, re, glob
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
RES = 'src/main/res'
R = {}
kind = None
for line in open('src/main/java/ao/unitel/android/banca/R.java'):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
    if m and kind != 'styleable': R[(kind, m.group(1))] = m.group(2)
ids = set()
for f in glob.glob(RES + '/**/*.xml', recursive=True) + glob.glob('src/main/AndroidManifest.xml'):
    ids |= set(re.findall(r'@\+?id/(\w+)', open(f).read()))
for f in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/java/**/*.java', recursive=True):
    text = open(f).read()
    ids |= set(re.findall(r'\bR\.id\.(\w+)', text)) | set(re.findall(r'getIdentifier\("(\w+)",\s*"id"', text))
ids = sorted(n for n in ids if ('id', n) in R)
with open(RES + '/values/ids.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    out.write('</resources>\n')
defined = set()
VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'array': 'array', 'integer-array': 'array',
              'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer', 'style': 'style', 'attr': 'attr'}
for f in glob.glob(RES + '/values*/*.xml'):
    if f.endswith('public.xml'): continue
    text = open(f).read()
    for tag, name in re.findall(r'<([\w-]+)\s[^>]*?\bname="([\w.]+)"', text):
        if tag == 'item':
            continue
        if tag in VALUE_TAGS and not name.startswith('android:'):
            defined.add((VALUE_TAGS[tag], name.replace('.', '_')))
    for typ, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text) + [(t, n) for n, t in re.findall(r'<item\s+name="(\w+)"\s+type="(\w+)"', text)]:
        defined.add((typ, name))
for d in os.listdir(RES):
    typ = d.split('-')[0]
    if typ == 'values': continue
    for f in os.listdir(os.path.join(RES, d)):
        defined.add((typ, f.split('.')[0]))
missing = sorted(k for k in defined if k not in R)
if missing: print('not in R.java (left unpinned):', missing)
with open(RES + '/values/public.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for typ, name in sorted(k for k in defined if k in R):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (typ, name if typ != 'style' else name, R[(typ, name)]))
    out.write('</resources>\n')
