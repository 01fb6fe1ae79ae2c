#!/usr/bin/env python3
"""Stand-in for the chat service (the maker's server, which can't be had here).

Answers POST /api/chatconversationmessage with {email, userId, toProfileId} from a JSON data file of
users and messages, read anew for each request, and serves the pictures in stubs/pics for GET.
Usage: chatservice.py DATA_FILE [PORT]  (port 8089 by default; listens on 127.0.0.1)
"""
import json
import sys
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path


class Handler(SimpleHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/chatconversationmessage":
            return self.send_error(404)
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        data = json.loads(Path(sys.argv[1]).read_text())
        users = {user["id"]: user for user in data["users"]}
        me, partner = users.get(request.get("userId")), users.get(request.get("toProfileId"))
        if me is None or partner is None or me["email"] != request.get("email"):
            return self.send_error(404, "Unknown user")
        answer = {
            "chatInitiate": "true" if me["canInitiate"] else "false",
            "profilePic": partner["picture"],
            "conversationList": [
                {"message": m["text"], "from": "Y" if m["from"] == me["id"] else "N", "date": m["date"]}
                for m in data["messages"] if {m["from"], m["to"]} == {me["id"], partner["id"]}],
        }
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


port = int(sys.argv[2]) if len(sys.argv) > 2 else 8089
pictures = str(Path(__file__).parent / "pics")
ThreadingHTTPServer(("127.0.0.1", port), partial(Handler, directory=pictures)).serve_forever()
