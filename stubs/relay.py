#!/usr/bin/env python3
"""Stand-in for the relay server, which can't be had: a small working replacement, run on this
machine. It keeps its boxes in memory, only passes the sealed blobs along and never opens them.
POST /<action> takes and answers JSON; GET /<file> serves a file from this folder (feed.json is the
update feed). Start: python3 stubs/relay.py PORT  (it listens on 127.0.0.1)."""
import json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ASK_GAP = 10     # seconds between two asks of one box; a sooner ask is 429
LATE = 900       # an ask older than this when the phone takes it is delivered as late
WAIT_MAX = 300   # the longest a wait is held
boxes = {}
lock = threading.Condition()


def box(name):
    """The box, or None when unknown or lapsed (a lapsed box is removed)."""
    b = boxes.get(name)
    if b and b["until"] and time.time() >= b["until"]:
        del boxes[name]
        return None
    return b


def seen_ago(b):
    return int(time.time() - b["seen"]) if b["seen"] else -1


def handle(action, q):
    now = time.time()
    b = box(q.get("box", ""))
    if action == "open":
        if b and b["owner"] != q["owner"]:
            return 403, {}
        if not b:
            b = boxes[q["box"]] = {"owner": q["owner"], "paused": False, "seen": 0, "asks": {},
                                   "asked": 0, "answer": "", "answered": 0}
        b["until"] = q.get("until", 0)
        return 200, {}
    if action == "close":
        if b and b["owner"] != q["owner"]:
            return 403, {}
        boxes.pop(q["box"], None)
        return 200, {}
    if action == "wait":
        end = now + min(q.get("timeout", 0), WAIT_MAX)
        while True:
            asks, gone = [], []
            for h in q.get("boxes", []):
                w = box(h["box"])
                if not w:
                    gone.append(h["box"])
                    continue
                w["seen"] = time.time()
                for i, a in w["asks"].items():
                    if not a["given"]:
                        a["given"] = True
                        ago = int(time.time() - a["t"])
                        asks.append({"box": h["box"], "id": i, "blob": a["blob"],
                                     "late": ago > LATE, "ago": ago})
            if asks or gone or time.time() >= end:
                return 200, {"asks": asks, "gone": gone}
            lock.wait(end - time.time())
    if not b:
        return 404, {}
    if action in ("pause", "answer") and b["owner"] != q["owner"]:
        return 403, {}
    if action == "pause":
        b["paused"] = bool(q["paused"])
        return 200, {}
    if action == "answer":
        b["answer"], b["answered"] = q["blob"], now
        for i in q.get("ids", []):
            if i in b["asks"]:
                b["asks"][i]["done"] = True
        return 200, {}
    if action == "ask":
        if now - b["asked"] < ASK_GAP:
            return 429, {}
        b["asked"] = now
        i = secrets.token_hex(8)
        b["asks"][i] = {"blob": q["blob"], "t": now, "given": False, "done": False}
        lock.notify_all()
        return 200, {"id": i, "paused": b["paused"], "seen_ago": seen_ago(b)}
    if action == "fetch":
        a = b["asks"].get(q.get("id"))
        if not a:
            return 403, {}
        out = {"paused": b["paused"], "done": a["done"], "seen_ago": seen_ago(b)}
        if b["answer"]:
            out.update(answer=b["answer"], age=int(now - b["answered"]))
        return 200, out
    return 404, {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        q = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with lock:
            status, out = handle(self.path.strip("/"), q)
        self.reply(status, json.dumps(out).encode())

    def do_GET(self):
        path = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.path.basename(self.path))
        if not os.path.isfile(path):
            return self.reply(404, b"")
        with open(path, "rb") as f:
            self.reply(200, f.read())

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
