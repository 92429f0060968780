#!/usr/bin/env python3
"""Writes the app's sample data from podcasts.json (the feed server's data): the bundled asset of
each podcast (src/main/assets/<Screen>_welcome.mp3, a tiny silent MP3 with ID3 tags) and
src/main/res/values/arrays_tracks.xml, whose R.array.<Screen>_track_files/_titles/_descriptions/
_track_types list per screen: the podcast's feed, the bundled asset, a remote file and the live
stream, all at the feed server's address. Run once: python3 stubs/feedserver/make_sample_data.py"""
import os
from xml.sax.saxutils import escape

import server
import mp3

ROOT = os.path.join(server.HERE, "..", "..", "src", "main")
BASE = "http://localhost:%d" % server.DATA["port"]

arrays = ['<?xml version="1.0" encoding="utf-8"?>',
          "<!-- Sample data, written by stubs/feedserver/make_sample_data.py from podcasts.json. -->",
          "<resources>"]
for screen, podcast in server.DATA["podcasts"].items():
    asset, extra = podcast["asset"], podcast["files"][0]
    with open(os.path.join(ROOT, "assets", asset["file"]), "wb") as f:
        f.write(mp3.mp3(asset["title"], podcast["author"], podcast["title"], "2025",
                        server.seconds(asset["duration"])))
    entries = [("%s/%s/feed.xml" % (BASE, screen), podcast["title"], podcast["description"], "feed"),
               (asset["file"], asset["title"], asset["description"], "asset"),
               ("%s/%s/%s" % (BASE, screen, extra["file"]), extra["title"], extra["description"], "remote"),
               (BASE + server.DATA["live"]["path"], server.DATA["live"]["name"], "Live radio, around the clock.", "live")]
    for column, suffix in enumerate(("track_files", "track_titles", "track_descriptions", "track_types")):
        arrays.append('    <string-array name="%s_%s">' % (screen, suffix))
        arrays += ["        <item>%s</item>" % escape(e[column]).replace("'", "\\'") for e in entries]
        arrays.append("    </string-array>")
arrays.append("</resources>")
with open(os.path.join(ROOT, "res", "values", "arrays_tracks.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(arrays) + "\n")
