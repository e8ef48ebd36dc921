#!/usr/bin/env python3
# Stand-in for the SMS gateway (an HTTP GET service) that the program reaches through
# Policy.smsConnectUrl, smsParamNumber and smsParamMessage (form/handler/SmsDelivery): no SMS can
# be sent from this machine. Each GET to /send is kept as one message (number, text and all the
# other parameters) and answered "OK <n>"; a request without a number or a text is answered
# "ERROR". GET /messages lists the kept messages as JSON, oldest first (?number= picks one
# number's); DELETE /messages forgets them.
# Usage: python3 stubs/sms_gateway.py [port]   (default 18090; settings in stubs/policies.properties)
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

NUMBER, TEXT = "to", "text"
messages = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="text/plain"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/messages":
            with lock:
                found = [m for m in messages if "number" not in params or m["number"] == params["number"]]
            return self.answer(200, json.dumps(found), "application/json")
        if url.path != "/send":
            return self.answer(404, "ERROR unknown path")
        if not params.get(NUMBER) or not params.get(TEXT):
            return self.answer(200, "ERROR number and text are needed")
        with lock:
            messages.append({"number": params[NUMBER], "text": params[TEXT], "params": params})
            n = len(messages)
        self.answer(200, "OK %d" % n)

    def do_DELETE(self):
        with lock:
            messages.clear()
        self.answer(200, "OK")

    def log_message(self, fmt, *args):
        sys.stderr.write("sms_gateway: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18090
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
