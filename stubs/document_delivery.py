#!/usr/bin/env python3
# Stand-in for the document-delivery endpoint (a digital mailbox service for CPR numbers) that the
# program posts to from dk.lanlarex.blanket.form.handler.message.MessageHandlerCpr, at the address
# of the systemconfig row eboksIntegrationEndpoint: no such service can be reached from this
# machine. Each POST of a JSON object with a CPR number and a base64 DOCUMENT is kept and answered
# 201 Created; anything else is answered 400. GET /messages lists the kept deliveries as JSON,
# oldest first (each with its CPR, the other fields, and the decoded document's first bytes and
# size instead of the base64 text); DELETE /messages forgets them.
# Usage: python3 stubs/document_delivery.py [port]   (default 19130)
import base64
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

deliveries = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="text/plain"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            delivery = json.loads(body.decode("utf-8"))
            document = base64.b64decode(delivery.pop("DOCUMENT"), validate=True)
            if not delivery.get("CPR"):
                raise ValueError("no CPR")
        except Exception as e:
            return self.answer(400, "Bad request: %s" % e)
        delivery.update(path=self.path, documentStart=document[:8].decode("latin-1"), documentSize=len(document))
        with lock:
            deliveries.append(delivery)
        self.answer(201, "Created")

    def do_GET(self):
        if self.path != "/messages":
            return self.answer(404, "Not found")
        with lock:
            return self.answer(200, json.dumps(deliveries), "application/json")

    def do_DELETE(self):
        with lock:
            deliveries.clear()
        self.answer(200, "OK")

    def log_message(self, fmt, *args):
        sys.stderr.write("document_delivery: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 19130
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
