#!/usr/bin/env python3
# Stand-in for the OAuth 2 sign-in services of Google, Facebook and LinkedIn that the login page's
# buttons use (security/authenticators): no provider can be reached from here. The program reaches
# it through Policy.oauthProviderAddress, under which each provider's URL is served as
# /<provider host><path>. The authorize dialog is a page asking for the identity to sign in as
# (name and e-mail); it returns to redirect_uri with a one-time code (and the state). The token
# endpoints trade a code for an access token, only for the client and redirect_uri it was issued
# to; the user-info endpoints answer for a known access token, in each provider's form.
# Usage: python3 stubs/oauth_providers.py [port]   (default 19111)
import html
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

codes, tokens = {}, {}
lock = threading.Lock()
AUTHORIZE = ("/accounts.google.com/o/oauth2/auth", "/www.facebook.com/dialog/oauth", "/www.linkedin.com/uas/oauth2/authorization")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json", location=None):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")  # HTTP/1.0: each answer closes its connection
        if location:
            self.send_header("Location", location)
        self.end_headers()
        self.wfile.write(data)

    def params(self):
        url = urlparse(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            p.update({k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()})
        return url.path, p

    def do_GET(self):
        path, p = self.params()
        if path in AUTHORIZE:
            if not p.get("client_id") or not p.get("redirect_uri"):
                return self.answer(400, '{"error":"client_id and redirect_uri are needed"}')
            hidden = "".join("<input type='hidden' name='%s' value='%s'>" % (k, html.escape(p.get(k, ""), True))
                             for k in ("client_id", "redirect_uri", "state"))
            return self.answer(200, "<html><body><h2>Sign in (%s stand-in)</h2><form method='post' action='/signin'>%s"
                               "<p>First name <input name='first'> Last name <input name='last'></p><p>E-mail <input name='email'></p>"
                               "<p><input type='submit' value='Sign in'></p></form></body></html>" % (path.split("/")[1], hidden), "text/html")
        if path == "/graph.facebook.com/oauth/access_token":
            token = self.token(p)
            return self.answer(200, urlencode({"access_token": token, "expires": 5183999}), "text/plain") if token else \
                self.answer(400, '{"error":"invalid code"}')
        who = tokens.get(p.get("access_token") or p.get("oauth2_access_token"))
        if who is None:
            return self.answer(401, '{"error":"invalid access token"}')
        if path == "/www.googleapis.com/oauth2/v1/userinfo":
            return self.answer(200, json.dumps({"id": who["id"], "name": who["first"] + " " + who["last"], "email": who["email"]}))
        if path == "/graph.facebook.com/me":
            return self.answer(200, json.dumps({"id": who["id"], "first_name": who["first"], "last_name": who["last"], "email": who["email"]}))
        if path == "/api.linkedin.com/v1/people/~":
            return self.answer(200, json.dumps({"id": who["id"], "firstName": who["first"], "lastName": who["last"]}))
        if path == "/api.linkedin.com/v1/people/~/email-address":
            return self.answer(200, json.dumps(who["email"]))
        self.answer(404, '{"error":"unknown path"}')

    def do_POST(self):
        path, p = self.params()
        if path == "/signin":
            code = secrets.token_urlsafe(16)
            with lock:
                codes[code] = {"client_id": p.get("client_id"), "redirect_uri": p.get("redirect_uri"), "id": secrets.token_hex(8),
                               "first": p.get("first", ""), "last": p.get("last", ""), "email": p.get("email", "")}
            back = {"code": code}
            if p.get("state"):
                back["state"] = p["state"]
            uri = p["redirect_uri"]
            return self.answer(302, "", "text/plain", uri + ("&" if "?" in uri else "?") + urlencode(back))
        if path in ("/accounts.google.com/o/oauth2/token", "/www.linkedin.com/uas/oauth2/accessToken"):
            token = self.token(p)
            return self.answer(200, json.dumps({"access_token": token, "expires_in": 3600})) if token else \
                self.answer(400, '{"error":"invalid_grant"}')
        self.answer(404, '{"error":"unknown path"}')

    def token(self, p):
        """An access token for a code issued to this client and redirect_uri (each code once), or None"""
        with lock:
            who = codes.pop(p.get("code"), None)
            if who is None or who["client_id"] != p.get("client_id") or who["redirect_uri"] != p.get("redirect_uri"):
                return None
            token = secrets.token_urlsafe(16)
            tokens[token] = who
            return token

    def log_message(self, fmt, *args):
        sys.stderr.write("oauth_providers: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 19111
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
