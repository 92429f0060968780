#!/usr/bin/env python3
"""Stand-in for the podcast host that can't be had here: the web server that serves each podcast's
RSS feed, the episode audio files the feeds list, and a live radio stream with its SHOUTcast
status page. It runs on this machine only (http://localhost:8018/, the address the app's
R.array.<Screen>_track_files point at) and serves what podcasts.json beside it describes:

  /<Screen>/feed.xml     RSS 2.0 with iTunes tags, one <item> with an <enclosure> per episode
  /<Screen>/<file>.mp3   the episode and extra files: tiny silent MP3s with ID3 tags (mp3.py)
  /live                  the live stream: silent MP3 frames sent in real time
  /7.html                SHOUTcast v1 status of the live stream, computed from the server's state:
                         CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE

Start: python3 stubs/feedserver/server.py [--port N]    (Python 3 standard library only)
"""
import argparse
import json
import os
import re
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

import mp3

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "podcasts.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def seconds(duration):
    """itunes:duration ("1:02:03", "02:03" or "123") in seconds."""
    total = 0
    for part in duration.split(":"):
        total = total * 60 + int(part)
    return total


class Live:
    """State of the live stream, from which /7.html is computed."""

    def __init__(self, config):
        self.config = config
        self.started = time.time()
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.clients = set()

    def join(self, client):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.clients.add(client)

    def leave(self):
        with self.lock:
            self.current -= 1

    def song(self):
        songs = self.config["songs"]
        return songs[int((time.time() - self.started) / self.config["secondsPerSong"]) % len(songs)]

    def status_page(self):
        with self.lock:
            values = [self.current, 1, self.peak, self.config["maxListeners"], len(self.clients),
                      self.config["bitrate"], self.song()]
        return "<html><body>%s</body></html>" % ",".join(str(v) for v in values)


class Handler(BaseHTTPRequestHandler):
    server_version = "FeedServerStandIn/1.0"

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            return self.send(200, "text/html", self.server.live.status_page().encode("utf-8"), head)
        if path == self.server.live.config["path"]:
            return self.stream(head)
        match = re.fullmatch(r"/([A-Za-z0-9_]+)/([A-Za-z0-9_.-]+)", path)
        podcast = DATA["podcasts"].get(match.group(1)) if match else None
        if podcast is None:
            return self.send(404, "text/plain", b"not found\n", head)
        if match.group(2) == "feed.xml":
            return self.send(200, "application/rss+xml; charset=utf-8", self.feed(match.group(1), podcast), head)
        for entry in podcast["episodes"] + podcast["files"]:
            if entry["file"] == match.group(2):
                return self.send(200, "audio/mpeg", audio(podcast, entry), head, ranges=True)
        return self.send(404, "text/plain", b"not found\n", head)

    def base(self):
        return "http://localhost:%d" % self.server.server_address[1]

    def feed(self, screen, podcast):
        items = []
        for episode in podcast["episodes"]:
            url = "%s/%s/%s" % (self.base(), screen, episode["file"])
            items.append(
                "<item><title>%s</title><description>%s</description><pubDate>%s</pubDate>"
                "<itunes:author>%s</itunes:author><itunes:duration>%s</itunes:duration>"
                "<guid>%s</guid><enclosure url=%s length=\"%d\" type=\"audio/mpeg\"/></item>"
                % (escape(episode["title"]), escape(episode["description"]), episode["pubDate"],
                   escape(podcast["author"]), episode["duration"], escape(url), quoteattr(url),
                   len(audio(podcast, episode))))
        return ('<?xml version="1.0" encoding="UTF-8"?>\n'
                '<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>'
                "<title>%s</title><link>%s/%s/</link><description>%s</description><language>%s</language>"
                "<itunes:author>%s</itunes:author><itunes:category text=%s/>%s</channel></rss>\n"
                % (escape(podcast["title"]), self.base(), screen, escape(podcast["description"]),
                   podcast["language"], escape(podcast["author"]), quoteattr(podcast["category"]),
                   "".join(items))).encode("utf-8")

    def send(self, code, content_type, body, head, ranges=False):
        start, end = 0, len(body) - 1
        match = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "")) if ranges else None
        if match and int(match.group(1)) < len(body):
            code, start = 206, int(match.group(1))
            end = min(end, int(match.group(2))) if match.group(2) else end
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(end - start + 1))
        if ranges:
            self.send_header("Accept-Ranges", "bytes")
        if code == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(body)))
        self.end_headers()
        if not head:
            self.wfile.write(body[start:end + 1])

    def stream(self, head):
        live = self.server.live
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", live.config["name"])
        self.send_header("icy-br", str(live.config["bitrate"]))
        self.end_headers()
        if head:
            return
        live.join(self.client_address[0])
        try:
            chunk = mp3.frames(0.5)
            while True:
                self.wfile.write(chunk)
                self.wfile.flush()
                time.sleep(0.5)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            live.leave()

    def log_message(self, fmt, *args):
        pass


def audio(podcast, entry):
    year = formatdate()[12:16]
    if "pubDate" in entry:
        year = entry["pubDate"][12:16]
    return mp3.mp3(entry["title"], podcast["author"], podcast["title"], year, seconds(entry["duration"]))


def main():
    parser = argparse.ArgumentParser(description="Feed server stand-in (the podcast host)")
    parser.add_argument("--port", type=int, default=DATA["port"])
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    server.live = Live(DATA["live"])
    print("feed server on http://localhost:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
