#!/usr/bin/env python3
# Stand-in for the instance metadata service of the cloud host (quick/ServerBootParameters reads
# the boot values of a new test server from it), at Policy.quickBootParametersURL instead of the
# fixed link-local address the code names. It serves what a host would hand the instance:
#   GET /latest/user-data/                 the lines name=value of the file user-data.txt in
#                                          its folder (bootPassword, adminFullname, adminUsername,
#                                          adminPassword, solutionUUID), or 404 when there is none
#   GET /latest/meta-data/public-hostname  this machine's name as the instance's public name
#   PUT /latest/user-data/                 replaces the user data (a test's own call)
# Usage: python3 stubs/boot_parameters.py [port] [folder]   (default 19151 and /tmp/lanlarex-stubs)
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("STUBS_DIR", "/tmp/lanlarex-stubs")
USER_DATA = os.path.join(FOLDER, "user-data.txt")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/latest/meta-data/public-hostname":
            return self.answer(200, "127.0.0.1")
        if self.path == "/latest/user-data/" and os.path.isfile(USER_DATA):
            with open(USER_DATA, encoding="utf-8") as f:
                return self.answer(200, f.read())
        self.answer(404, "not found")

    def do_PUT(self):
        if self.path != "/latest/user-data/":
            return self.answer(404, "not found")
        with open(USER_DATA, "wb") as f:
            f.write(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        self.answer(200, "OK")

    def log_message(self, fmt, *args):
        sys.stderr.write("boot_parameters: " + fmt % args + "\n")


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 19151), Handler).serve_forever()
