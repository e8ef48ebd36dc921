#!/usr/bin/env python3
# Stand-in for Elasticsearch (6.x REST API), the full-text index that the program reaches at
# Policy.fulltextElasticServer, port 9200, which the code fixes (lucene/index/IndexInterfaceElasticSearch
# and lucene/search/SearchHandler): no Elasticsearch server can be had here. It keeps the documents in
# memory, per index and type:
#   PUT /<index>/<type>/<id> (a JSON document) stores or replaces it; GET fetches it; DELETE removes it
#   (404 when absent); DELETE /<index> drops a whole index.
#   GET or POST /<index>[/<type>]/_search?q=<query>&size=<n> matches the query against the words of
#   every field of the documents, as a query_string query does: words (OR by default), AND, OR, NOT,
#   +required, -excluded, "phrases", field:word, and the wildcards * and ?; words are lowercased and
#   split at anything but letters and digits. Hits come scored (tf-idf) and best first, with their
#   _source. A search of an index that does not exist answers 404 (index_not_found_exception).
# Usage: python3 stubs/elasticsearch.py [port]   (default 9200; settings in stubs/policies.properties)
import fnmatch
import json
import math
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

indices = {}  # index -> {(type, id): source}
lock = threading.Lock()
WORD = re.compile(r"\w+")


def words(value):
    if isinstance(value, dict):
        return [w for v in value.values() for w in words(v)]
    if isinstance(value, list):
        return [w for v in value for w in words(v)]
    return WORD.findall(str(value).lower()) if value is not None else []


OPERATORS = {"AND": "must", "&&": "must", "NOT": "must_not", "!": "must_not", "OR": None, "||": None}


def parse(query):
    """The query as clauses (occur, field, terms): occur is must, should or must_not; terms holds one
    word (maybe a wildcard) or a phrase's words"""
    clauses, occur_next = [], None
    for m in re.finditer(r'([+-]?)(?:(\w+):)?(?:"([^"]*)"|(\S+))', query):
        sign, field, phrase, word = m.groups()
        if phrase is None and not sign and not field and word in OPERATORS:
            if word in ("AND", "&&") and clauses and clauses[-1][0] == "should":
                clauses[-1] = ("must",) + clauses[-1][1:]
            occur_next = OPERATORS[word] if word not in ("NOT", "!") or occur_next is None else "must_not"
            continue
        occur = {"+": "must", "-": "must_not"}.get(sign) or occur_next or "should"
        occur_next = None
        if phrase is not None:
            groups = [words(phrase)]
        elif re.search(r"[*?]", word):
            groups = [[word.lower()]]
        else:
            groups = [[w] for w in words(word)]
        clauses.extend((occur, field, g) for g in groups if g)
    return clauses


def count(terms, tokens):
    """How often the word, wildcard or phrase occurs in the tokens"""
    if len(terms) == 1:
        t = terms[0]
        return sum(1 for w in tokens if fnmatch.fnmatchcase(w, t)) if re.search(r"[*?]", t) else tokens.count(t)
    n = len(terms)
    return sum(1 for i in range(len(tokens) - n + 1) if tokens[i:i + n] == terms)


def search(docs, query, size):
    """(number of matching documents, the best size of them as (score, key))"""
    clauses = parse(query)
    tokens = {key: ({f: words(v) for f, v in src.items()}, words(src)) for key, src in docs.items()}
    # per clause: the occurrences in each document, and the clause's idf
    counts = []
    for occur, field, terms in clauses:
        tf = {key: count(terms, t[0].get(field, []) if field else t[1]) for key, t in tokens.items()}
        df = sum(1 for c in tf.values() if c)
        counts.append((occur, tf, 1 + math.log(len(docs) / (df + 1) + 1)))
    has_must = any(occur == "must" for occur, _, _ in counts)
    has_should = any(occur == "should" for occur, _, _ in counts)
    hits = []
    for key in docs:
        score, matched = 0.0, not has_should or has_must
        for occur, tf, idf in counts:
            if occur == "must_not" and tf[key] or occur == "must" and not tf[key]:
                break
            if occur != "must_not" and tf[key]:
                score += math.sqrt(tf[key]) * idf
                matched = True
        else:
            if clauses and matched:
                hits.append((score, key))
    hits.sort(key=lambda h: (-h[0], h[1]))
    return len(hits), hits[:size]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def request_parts(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        return [unquote(p) for p in url.path.split("/") if p], params, body

    def not_found(self, index, kind="index_not_found_exception"):
        self.answer(404, {"error": {"type": kind, "reason": "no such index [%s]" % index, "index": index}, "status": 404})

    def do_GET(self):
        parts, params, body = self.request_parts()
        if not parts:
            return self.answer(200, {"name": "stand-in", "version": {"number": "6.8.23"}, "tagline": "You Know, for Search"})
        if parts[-1] == "_search" and len(parts) in (2, 3):
            index = parts[0]
            query = params.get("q", "")
            if not query and body:
                query = (json.loads(body).get("query", {}).get("query_string", {}) or {}).get("query", "")
            with lock:
                if index not in indices:
                    return self.not_found(index)
                docs = {k: v for k, v in indices[index].items() if len(parts) == 2 or k[0] == parts[1]}
                total, hits = search(docs, query, int(params.get("size", 10)))
                found = [{"_index": index, "_type": k[0], "_id": k[1], "_score": s, "_source": docs[k]} for s, k in hits]
            return self.answer(200, {"took": 1, "timed_out": False, "_shards": {"total": 1, "successful": 1, "skipped": 0, "failed": 0},
                                     "hits": {"total": total, "max_score": hits[0][0] if hits else None, "hits": found}})
        if len(parts) == 3:
            with lock:
                source = indices.get(parts[0], {}).get((parts[1], parts[2]))
            if source is None:
                return self.answer(404, {"_index": parts[0], "_type": parts[1], "_id": parts[2], "found": False})
            return self.answer(200, {"_index": parts[0], "_type": parts[1], "_id": parts[2], "found": True, "_source": source})
        self.answer(400, {"error": "unsupported path", "status": 400})

    do_POST = do_GET

    def do_PUT(self):
        parts, params, body = self.request_parts()
        if len(parts) != 3:
            return self.answer(400, {"error": "use PUT /<index>/<type>/<id>", "status": 400})
        try:
            source = json.loads(body)
        except ValueError:
            return self.answer(400, {"error": {"type": "mapper_parsing_exception", "reason": "failed to parse"}, "status": 400})
        with lock:
            docs = indices.setdefault(parts[0], {})
            created = (parts[1], parts[2]) not in docs
            docs[(parts[1], parts[2])] = source
        self.answer(201 if created else 200, {"_index": parts[0], "_type": parts[1], "_id": parts[2],
                                               "result": "created" if created else "updated"})

    def do_DELETE(self):
        parts, params, body = self.request_parts()
        with lock:
            if len(parts) == 1:
                if indices.pop(parts[0], None) is None:
                    return self.not_found(parts[0])
                return self.answer(200, {"acknowledged": True})
            if len(parts) != 3:
                return self.answer(400, {"error": "use DELETE /<index>/<type>/<id>", "status": 400})
            found = indices.get(parts[0], {}).pop((parts[1], parts[2]), None) is not None
        self.answer(200 if found else 404, {"_index": parts[0], "_type": parts[1], "_id": parts[2],
                                            "result": "deleted" if found else "not_found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("elasticsearch: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9200
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
