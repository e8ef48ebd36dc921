#!/usr/bin/env python3
# Stand-in for the package repository of the app store (TSAR), another program that the
# program reaches at Policy.tsarBaseURL (builder/appstore: AppstoreInterface, TsarSession,
# InstallPackageDialog). It serves the package files of a folder (default stubs/tsar/): each
# <UUID>.xml is a solution package as the program's own export writes it (Persist.backupSolution,
# a <solution> root). No payment exists: nothing here asks for one.
#   GET /packages?return=<url>  the package list, each package linked as <url><UUID>
#   GET /manifest?UUID=<uuid>    the packageManifest (title: the package's first solution name,
#                                persistenceType 1 = solution, or 4 = bundle of several)
#   GET /payload?UUID=<uuid>     the package file itself
#   PUT /packages/<uuid>         adds a package, kept in memory (a test's own call)
# Usage: python3 stubs/tsar_repository.py [port] [folder]   (default 19150 and stubs/tsar)
import html
import os
import re
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FOLDER = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "tsar")
UUID = re.compile(r"^[A-Za-z0-9-]{1,36}$")
added = {}


def package(uuid):
    path = os.path.join(FOLDER, uuid + ".xml")
    if uuid in added:
        return added[uuid]
    if not UUID.match(uuid or "") or not os.path.isfile(path):
        return None
    with open(path, "rb") as f:
        return f.read()


def describe(data):
    forms = ET.fromstring(data).findall("./formList/form")
    title = forms[0].findtext("SagNavn") if forms else "Package"
    return title, 4 if len(forms) > 1 else 1


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="text/xml"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/packages":
            back = params.get("return", "")
            rows = []
            for uuid in sorted(set(n[:-4] for n in os.listdir(FOLDER) if n.endswith(".xml")) | set(added)):
                if package(uuid):
                    title = describe(package(uuid))[0]
                    rows.append("<li><a href='%s'>%s</a> (%s)</li>" % (html.escape(back + uuid, True), html.escape(title), uuid))
            return self.answer(200, "<html><body><h1>Packages</h1><ul>%s</ul></body></html>" % "".join(rows), "text/html")
        data = package(params.get("UUID"))
        if data is None:
            return self.answer(404, "no such package", "text/plain")
        if url.path == "/payload":
            return self.answer(200, data)
        if url.path == "/manifest":
            title, kind = describe(data)
            return self.answer(200, "<packageManifest><title>%s</title><persistenceType>%d</persistenceType>"
                               "<persistenceScope>0</persistenceScope><ressourceList/></packageManifest>" % (html.escape(title), kind))
        self.answer(404, "unknown path", "text/plain")

    def do_PUT(self):
        uuid = self.path.rsplit("/", 1)[-1]
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.path.startswith("/packages/") or not UUID.match(uuid):
            return self.answer(400, "bad package name", "text/plain")
        added[uuid] = data
        self.answer(201, "stored " + uuid, "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("tsar_repository: " + fmt % args + "\n")


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 19150), Handler).serve_forever()
