#!/usr/bin/env bash
# Starts the servers the app talks to, in the background: Prosody (Debian's XMPP server) on
# 127.0.0.1:5222 with the data file's users registered, and the chat-service stand-in
# (chatservice.py) on 127.0.0.1:8089. Servers an earlier run started are stopped first.
# Usage: stubs/start.sh [DATA_FILE]   (stubs/chatdata.json by default)
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=$(realpath "${1:-$here/chatdata.json}")
run=/tmp/sanskriti-stubs
kill $(cat $run/*.pid 2>/dev/null) 2>/dev/null && sleep 0.5 || true
mkdir -p $run/data $run/certs
python3 -c 'import json, sys; [print(u["jabberId"], u["password"]) for u in json.load(open(sys.argv[1]))["users"]]' "$data" |
  while read -r jid password; do
    prosodyctl --config "$here/prosody.cfg.lua" register "${jid%@*}" "${jid#*@}" "$password"
  done
prosody --config "$here/prosody.cfg.lua" -F > $run/prosody.log 2>&1 &
python3 "$here/chatservice.py" "$data" > $run/chatservice.log 2>&1 &
echo $! > $run/chatservice.pid
for port in 5222 8089; do
  for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
  (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null || { echo "Nothing listens on port $port: see $run/*.log"; exit 1; }
done
echo "Prosody and the chat service are running; stop them with: kill \$(cat $run/*.pid)"
