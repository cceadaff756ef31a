#!/usr/bin/env python3
"""Stand-in for the videos server behind http://videos.example/racing, which can't be had here.

Serves GET /racing?items_per_page=N&page=P&sort_by=S from the catalogue in videos.json beside it,
newest (created) or most downloaded (field_google_play_downloads_value) first, as {"games": [...]}
with the asked page's slice. It also takes the absolute URI that a proxy receives, so the app
reaches it through its proxy setting. Usage: videos_server.py PORT
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SORTS = ("created", "field_google_play_downloads_value")
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "videos.json")) as f:
    CATALOGUE = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/racing":
            return self.answer(404, {"error": "not found"})
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        sort_by = query.get("sort_by")
        try:
            per_page, page = int(query.get("items_per_page", "10")), int(query.get("page", "0"))
        except ValueError:
            return self.answer(400, {"error": "items_per_page and page must be numbers"})
        if sort_by not in SORTS:
            return self.answer(400, {"error": "sort_by must be one of " + ", ".join(SORTS)})
        games = sorted(CATALOGUE, key=lambda game: game[sort_by], reverse=True)
        self.answer(200, {"games": games[page * per_page:(page + 1) * per_page]})

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
