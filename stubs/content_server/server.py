#!/usr/bin/env python3
"""Stand-in for the app's content server, which can't be had here.

Serves, on this machine, what the app asks of it:
  POST <API_STREAMS_SEARCH>  /api/streams/search  form field params = [{"idProject", "searchString"}]
  POST <API_NEW_STREAMS>     /api/streams/new     form field params = [{"idProject", ...}]
  GET  <UPLOADS>/<file>      /uploads/<file>      a picture from the uploads folder beside this file
A project's data is a JSON array of records in the app's own format (column name to value, as in
src/main/assets/content.json): the app's project reads that file, the project of other apps reads
projects.json beside this file (or --projects).

  python3 stubs/content_server/server.py --port 8642 [--projects FILE]
"""
import argparse
import json
import os
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")
PROJECTS = {
    "famousstories": os.path.join(HERE, "..", "..", "src", "main", "assets", "content.json"),
    "projects": os.path.join(HERE, "projects.json"),
}
FOUND_CONTEXT = 60  # characters kept on each side of a search match


def streams(project):
    """[(stream, [(item, pictures, urls)])] of a project, in file order."""
    with open(PROJECTS[project], encoding="utf-8") as f:
        records = json.load(f)
    children = {}
    for r in records:
        children.setdefault((r["type"], r.get("foreign_key", "")), []).append(r)
    return [(s, [(i, children.get(("picture", i["_id"]), []), children.get(("url", i["_id"]), []))
                 for i in children.get(("item", s["_id"]), [])])
            for s in records if s["type"] == "stream"]


def productstream(stream):
    return {"idProductstreamContainer": stream["srv_id"], "name": stream["name"]}


def found_string(item, text):
    """The item's text around the first match, in title or content, ignoring case."""
    for field in ("content", "title"):
        value = item.get(field, "")
        at = value.lower().find(text.lower())
        if at >= 0:
            start, end = max(0, at - FOUND_CONTEXT), min(len(value), at + len(text) + FOUND_CONTEXT)
            return ("..." if start > 0 else "") + value[start:end] + ("..." if end < len(value) else "")
    return None


def search(query):
    result = []
    for stream, items in streams(query["idProject"]):
        found = []
        for item, _, _ in items:
            text = found_string(item, query["searchString"])
            if text is not None:
                found.append({"idItem": item["srv_id"], "title": item.get("title", ""), "foundString": text})
        if found:
            result.append({"productstream": productstream(stream), "productitems": found})
    return result


def new_streams(query):
    return [{"productstream": productstream(stream),
             "productitems": [{"items": {"idProductitems": i["srv_id"], "title": i.get("title", ""),
                                         "subtitle": i.get("sub", ""), "content": i.get("content", ""),
                                         "extra1": i.get("extra_1", ""), "extra2": i.get("extra_2", "")},
                               "pictures": [{"pathOriginal": p["path_proc"], "pathProcessed": p["path_proc"],
                                             "pathThumbnail": p["path_proc"]} for p in pictures],
                               "urls": [{"caption": u.get("caption", ""), "value": u["url"]} for u in urls]}
                              for i, pictures, urls in items]}
            for stream, items in streams(query["idProject"])]


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        api = {"/api/streams/search": search, "/api/streams/new": new_streams}.get(self.path)
        if api is None:
            return self.reply(404, b"", "text/plain")
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        try:
            value = api(json.loads(form["params"][0])[0])
            answer = {"result": "success", "value": json.dumps(value)}
        except (KeyError, IndexError, TypeError, ValueError):
            answer = {"result": "failure"}
        self.reply(200, json.dumps(answer).encode("utf-8"), "application/json")

    def do_GET(self):
        path = os.path.join(UPLOADS, os.path.basename(self.path))
        if not self.path.startswith("/uploads/") or not os.path.isfile(path):
            return self.reply(404, b"", "text/plain")
        with open(path, "rb") as f:
            self.reply(200, f.read(), "image/png")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8642)
    parser.add_argument("--projects", help="data file of the other apps' project")
    args = parser.parse_args()
    if args.projects:
        PROJECTS["projects"] = args.projects
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("content server on port %d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
