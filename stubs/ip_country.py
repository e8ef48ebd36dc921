#!/usr/bin/env python3
# Stand-in for the IP-to-country service that CountryBlocker asks (Policy.ipBlockerServiceAddress,
# with {IP} filled in): no such service can be reached from here. GET /<IPv4 address> answers the
# two-letter code of the country whose address range holds it, from the ranges of
# stubs/ip_countries.txt, as the first line of a plain-text reply; "--" when no range holds it.
# Usage: python3 stubs/ip_country.py [port]   (default 19113)
import ipaddress
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "ip_countries.txt")) as f:
    RANGES = [(ipaddress.ip_network(net), country) for net, country in
              (line.split() for line in f if line.strip() and not line.startswith("#"))]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        try:
            address = ipaddress.ip_address(self.path.strip("/"))
            country = next((c for net, c in RANGES if address in net), "--")
            status = 200
        except ValueError:
            country, status = "ERROR not an IP address", 400
        data = (country + "\n").encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("ip_country: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 19113
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
