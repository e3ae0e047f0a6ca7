#!/usr/bin/env python3
"""Stand-in for the updates server (https://updates.example/api/app/android?v=7) and the files its
config names. Ads are an ad service, not rebuilt: the config only carries one placement of each
type the app draws (image, html, url).

  GET /api/app/android   --dir/config.json, where "{base}" becomes this server's address, an object
                         with "file" gets that file's url, sha256 and size, and "from_file" /
                         "to_file" become the sha256 of those files (a patch's from and to)
  GET /files/<name>      the files in --dir/files
Usage: updates_server.py [--dir DIR] [--config FILE] [--port N]  (prints "port N" once it listens)"""
import argparse, hashlib, json, os
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse

args = argparse.ArgumentParser()
args.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "updates"))
args.add_argument("--config")
args.add_argument("--port", type=int, default=0)
opts = args.parse_args()
files = os.path.join(opts.dir, "files")


def sha256(name):
    with open(os.path.join(files, name), "rb") as f:
        return hashlib.sha256(f.read()).hexdigest()


def fill(node, base):
    if isinstance(node, list):
        return [fill(n, base) for n in node]
    if isinstance(node, str):
        return node.replace("{base}", base)
    if not isinstance(node, dict):
        return node
    out = {k: fill(v, base) for k, v in node.items() if k not in ("file", "from_file", "to_file")}
    if "file" in node:
        out.update(url="%s/files/%s" % (base, node["file"]), sha256=sha256(node["file"]),
                   size=os.path.getsize(os.path.join(files, node["file"])))
    if "from_file" in node:
        out.update({"from": sha256(node["from_file"]), "to": sha256(node["to_file"])})
    return out


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/api/app/android":
            with open(opts.config or os.path.join(opts.dir, "config.json")) as f:
                body, ctype = json.dumps(fill(json.load(f), "http://" + self.headers["Host"])).encode(), "application/json"
        elif path.startswith("/files/") and os.path.isfile(os.path.join(files, os.path.basename(path))):
            with open(os.path.join(files, os.path.basename(path)), "rb") as f:
                body = f.read()
            ctype = "text/html" if path.endswith(".html") else "application/octet-stream"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
print("port", server.server_address[1], flush=True)
server.serve_forever()
