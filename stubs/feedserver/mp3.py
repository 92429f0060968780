"""Tiny MP3 writer for the feed server stand-in: silent MPEG-2 Layer III frames (16 kHz, mono,
8 kbit/s, 36 bytes and 36 ms each) behind an ID3v2.3 tag with title, artist, album and year."""

FRAME = bytes([0xFF, 0xF3, 0x18, 0xC0]) + bytes(32)  # header + zero side info/main data = silence
FRAME_SECONDS = 576 / 16000.0


def frames(seconds):
    """Silent audio of about `seconds` seconds."""
    return FRAME * max(1, int(round(seconds / FRAME_SECONDS)))


def _synchsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def id3(title, artist, album, year):
    """An ID3v2.3 tag; text frames in ISO-8859-1 (encoding byte 0)."""
    body = b""
    for frame_id, text in (("TIT2", title), ("TPE1", artist), ("TALB", album), ("TYER", year)):
        if text:
            data = b"\x00" + text.encode("latin-1", "replace")
            body += frame_id.encode("ascii") + len(data).to_bytes(4, "big") + b"\x00\x00" + data
    return b"ID3\x03\x00\x00" + _synchsafe(len(body)) + body


def mp3(title, artist, album, year, seconds):
    return id3(title, artist, album, year) + frames(seconds)
