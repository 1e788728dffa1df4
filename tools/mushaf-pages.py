#!/usr/bin/env python3
# Writes the Hafs mushaf pages (moshuf/page001.html .. page604.html, which QuranPageFragment loads) from
# pellelix.db's quran_words: usage: mushaf-pages.py <pellelix.db> <output dir>
import os, sqlite3, sys

db, out = sys.argv[1], sys.argv[2]
con = sqlite3.connect(db)
names = dict(con.execute("SELECT DISTINCT sura, sura_name FROM ayat"))
digits = str.maketrans("0123456789", "٠١٢٣٤٥٦٧٨٩")
pages = {}
for page, *word in con.execute("SELECT page, sura, aya, line, type, text FROM quran_words ORDER BY page, line, position"):
    pages.setdefault(page, []).append(word)
os.makedirs(out, exist_ok=True)
for page in range(1, 605):
    suras, lines = [], {}
    for sura, aya, line, kind, text in pages[page]:
        if sura not in suras:
            suras.append(sura)
        lines.setdefault(line, []).append((sura, aya, kind, text.strip()))
    html = ['<!DOCTYPE html>', '<html lang="ar" dir="rtl"><head><meta charset="utf-8">',
            '<meta name="viewport" content="width=device-width, initial-scale=1">',
            '<link rel="stylesheet" href="css/style.css"><script src="js/page.js"></script></head>',
            '<body><div id="page"%s>' % (' class="first"' if page <= 2 else ''),
            '<div class="head"><span class="sura-name">%s</span></div>' % ' '.join(names[s] for s in suras),
            '<div id="content">']
    for line in sorted(lines):
        words = lines[line]
        if words[0][2] == 'SuraName':
            html.append('<div class="sura">%s</div>' % words[0][3])
        elif words[0][2] == 'basmalah':
            html.append('<div class="bsml">%s</div>' % words[0][3])
        else:
            spans = []   # [data-a, texts] of each ayah's piece on the line
            for sura, aya, kind, text in words:
                key = '%d-%d' % (sura, aya)
                if not spans or spans[-1][0] != key:
                    spans.append([key, []])
                spans[-1][1].append('<span class="n">%s</span>' % text if kind == 'end' else text)
            html.append('<div class="line">%s</div>' % ' '.join(
                '<span data-a="%s">%s</span>' % (key, ' '.join(texts)) for key, texts in spans))
    html += ['</div>', '<div class="foot n">%s</div>' % str(page).translate(digits), '</div></body></html>']
    with open(os.path.join(out, 'page%03d.html' % page), 'w', encoding='utf-8') as f:
        f.write('\n'.join(html) + '\n')
