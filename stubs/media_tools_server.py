#!/usr/bin/env python3
"""Stand-in for the media-tools server that ServerFallback calls (https://media-tools.example).

Works on the local media files in --media: a page link names its file by its last path segment
(https://www.instagram.com/reel/clip/ -> clip.mp4). ffprobe reads title, duration and height;
ffmpeg makes the MP3 of an audio option and the smaller video of a lower height.
  POST /api/free-tools/download/formats  {slug, url} -> {title, thumbnail, duration, options: [{id, kind}]}
  GET  /api/free-tools/download?slug&url[&format]  -> the file, with Content-Disposition
  GET  /media/<file>   the files themselves, as a plain media site for the on-device engine
  GET  /thumb/<name>   a JPEG frame of the video
Usage: media_tools_server.py --media DIR [--port N]  (prints "port N" once it listens)"""
import argparse, json, os, subprocess, tempfile
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs, quote

args = argparse.ArgumentParser()
args.add_argument("--media", required=True)
args.add_argument("--port", type=int, default=0)
opts = args.parse_args()


def find(link):
    name = [p for p in urlparse(link).path.split("/") if p]
    stem = name[-1] if name else ""
    for f in sorted(os.listdir(opts.media)):
        if os.path.splitext(f)[0] == stem:
            return os.path.join(opts.media, f)
    return None


def probe(path):
    out = subprocess.run(["ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", path],
                         capture_output=True, text=True, check=True).stdout
    return json.loads(out)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/api/free-tools/download/formats":
            return self.reply(404, {"error": "Not found"})
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        path = find(req.get("url", ""))
        if path is None:
            return self.reply(404, {"error": "This post isn't available"})
        info = probe(path)
        heights = sorted({s["height"] for s in info["streams"] if s.get("codec_type") == "video"}, reverse=True)
        options = [{"id": "video-%d" % h, "kind": "video"} for h in heights]
        if any(s.get("codec_type") == "audio" for s in info["streams"]):
            options.append({"id": "audio-mp3", "kind": "audio"})
        name = os.path.basename(path)
        self.reply(200, {
            "title": info["format"].get("tags", {}).get("title") or os.path.splitext(name)[0],
            "thumbnail": "http://%s/thumb/%s" % (self.headers["Host"], quote(name)) if heights else "",
            "duration": float(info["format"].get("duration", 0)),
            "options": options,
        })

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/media/"):
            path = os.path.join(opts.media, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.reply(404, b"Not found", "text/plain")
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "video/mp4")
        if url.path.startswith("/thumb/"):
            path = os.path.join(opts.media, os.path.basename(url.path))
            jpg = subprocess.run(["ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "mjpeg", "-"],
                                 capture_output=True).stdout
            return self.reply(200 if jpg else 404, jpg, "image/jpeg")
        if url.path != "/api/free-tools/download":
            return self.reply(404, b"Not found", "text/plain")
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = find(q.get("url", ""))
        if path is None:
            return self.reply(404, b"This post isn't available", "text/plain")
        title = os.path.splitext(os.path.basename(path))[0]
        fmt = q.get("format", "")
        with tempfile.TemporaryDirectory() as tmp:
            if fmt == "audio-mp3":
                out, ctype, ext = os.path.join(tmp, "a.mp3"), "audio/mpeg", "mp3"
                subprocess.run(["ffmpeg", "-v", "error", "-i", path, "-vn", "-c:a", "libmp3lame", out], check=True)
            else:
                out, ctype, ext = path, "video/mp4", "mp4"
                height = fmt[len("video-"):] if fmt.startswith("video-") else ""
                tallest = max([s["height"] for s in probe(path)["streams"] if s.get("codec_type") == "video"] or [0])
                if height.isdigit() and int(height) < tallest:
                    out = os.path.join(tmp, "v.mp4")
                    subprocess.run(["ffmpeg", "-v", "error", "-i", path, "-vf", "scale=-2:" + height, out], check=True)
            with open(out, "rb") as f:
                data = f.read()
        self.reply(200, data, ctype, [("Content-Disposition", 'attachment; filename="%s.%s"' % (title, ext))])

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
print("port", server.server_address[1], flush=True)
server.serve_forever()
