#!/usr/bin/env python3
"""Rewrites the compiler's <excludes> in pom.xml from a list of source paths (one a line, on stdin),
grouped by the parts of ../shared/gaps/parts.txt."""
import re, sys
parts = []
for line in open('../shared/gaps/parts.txt'):
    if line.strip() and not line.startswith('#'):
        name, rx = line.rstrip('\n').split('\t')
        parts.append((name, re.compile(rx)))
groups = {}
for path in sorted(set(l.strip() for l in sys.stdin if l.strip())):
    part = next(n for n, rx in parts if rx.search(path))
    groups.setdefault(part, []).append(re.sub(r'^src/main/java/', '', path))
body = ''
for name, _ in parts:
    if name in groups:
        body += '            <!-- %s -->\n' % name
        body += ''.join('            <exclude>%s</exclude>\n' % p for p in groups[name])
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
