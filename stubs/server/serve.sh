#!/bin/sh
# Stand-in for the app's server: encodes the channel list and the trial data with protoc and serves
# them, with the sale image, at the app's host setting (http://localhost:8080/).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$(mktemp -d)
protoc -I "$here/../../src/main/proto" --encode=api.live.ChannelList Channel.proto < "$here/channels.txt" > "$out/channels"
protoc -I "$here/../../src/main/proto" --encode=api.market.TryWatch TryWatch.proto < "$here/trial.txt" > "$out/trial"
cp "$here/sale.png" "$out/"
exec python3 -m http.server 8080 --bind 127.0.0.1 -d "$out"
