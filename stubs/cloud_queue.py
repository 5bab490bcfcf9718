#!/usr/bin/env python3
"""Stand-in for the cloud queue's server, which can't be had here: a small working replacement.

It hands out single-use 6-digit pairing codes, pairs phones, keeps a queue of SMS that the paired
phones collect, records the results they report, and can remove a paired phone.

Run: python3 stubs/cloud_queue.py [--port 8090] [--account "Test account"]

The phone's calls (POST, JSON; after pairing with "Authorization: Bearer <token>"):
  /pair    {"code": "123456"}          -> {"token", "account_name", "device_name"}
  /poll    {}                           -> {"messages": [{"id", "phoneNumber", "message"}]}
  /report  {"id", "status", "parts", "error"} -> {"ok": true}
  An unknown token gets 401.
The user's calls:
  POST /admin/code                                -> {"code"}: a new pairing code
  POST /admin/queue {"phoneNumber", "message"}    -> {"id"}: queues an SMS
  POST /admin/remove {"device_name"}              -> {"removed"}: unpairs that phone
  GET  /admin/state                               -> the phones, the codes and the queue with its results
"""
import argparse
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
codes = set()
phones = {}   # token -> {"device_name": ...}
queue = []    # {"id", "phoneNumber", "message", "status", "parts", "error", "device_name"}
account = "Test account"


def pair(body, _phone):
    code = str(body.get("code", ""))
    if code not in codes:
        return 400, {"error": "Unknown or used pairing code."}
    codes.discard(code)
    token = secrets.token_hex(16)
    phones[token] = {"device_name": "Phone %d" % (len(phones) + 1)}
    print("paired", phones[token]["device_name"], flush=True)
    return 200, {"token": token, "account_name": account, "device_name": phones[token]["device_name"]}


def poll(_body, phone):
    handed = [m for m in queue if m["status"] == "queued"]
    for m in handed:
        m["status"], m["device_name"] = "handed out", phone["device_name"]
    return 200, {"messages": [{k: m[k] for k in ("id", "phoneNumber", "message")} for m in handed]}


def report(body, _phone):
    for m in queue:
        if m["id"] == body.get("id"):
            m.update(status=body.get("status"), parts=body.get("parts"), error=body.get("error"))
            print("sms %s: %s %s" % (m["id"], m["status"], m["error"] or ""), flush=True)
            return 200, {"ok": True}
    return 404, {"error": "No such SMS."}


def new_code(_body):
    code = "%06d" % secrets.randbelow(1000000)
    codes.add(code)
    print("pairing code", code, flush=True)
    return 200, {"code": code}


def enqueue(body):
    if not body.get("phoneNumber") or not body.get("message"):
        return 400, {"error": "phoneNumber and message are needed."}
    sms = {"id": len(queue) + 1, "phoneNumber": body["phoneNumber"], "message": body["message"],
           "status": "queued", "parts": 0, "error": None, "device_name": None}
    queue.append(sms)
    return 200, {"id": sms["id"]}


def remove(body):
    gone = [t for t, p in phones.items() if p["device_name"] == body.get("device_name")]
    for t in gone:
        del phones[t]
    return 200, {"removed": len(gone)}


PHONE = {"/pair": pair, "/poll": poll, "/report": report}
ADMIN = {"/admin/code": new_code, "/admin/queue": enqueue, "/admin/remove": remove}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/admin/state":
            return self.answer(404, {"error": "Not found."})
        with lock:
            self.answer(200, {"phones": list(phones.values()), "codes": sorted(codes), "queue": queue})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "The body is not JSON."})
        with lock:
            if self.path in ADMIN:
                return self.answer(*ADMIN[self.path](body))
            if self.path not in PHONE:
                return self.answer(404, {"error": "Not found."})
            token = self.headers.get("Authorization", "").removeprefix("Bearer ")
            if self.path != "/pair" and token not in phones:
                return self.answer(401, {"error": "This phone is not paired."})
            self.answer(*PHONE[self.path](body, phones.get(token)))

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=8090)
    args.add_argument("--account", default=account)
    opts = args.parse_args()
    account = opts.account
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print("cloud queue stand-in at http://127.0.0.1:%d" % opts.port, flush=True)
    server.serve_forever()
