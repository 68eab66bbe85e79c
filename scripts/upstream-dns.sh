#!/usr/bin/env bash
# Starts the upstream DNS server of runs and tests: Debian's dnsmasq on 127.0.0.1:5354 (the pom's
# upstream.dns), answering only from src/test/resources/upstream.hosts. Does nothing if it runs; a
# pid file left from a machine's earlier run may name another process by now.
set -eu
cd "$(dirname "$0")/.."
pidfile=/tmp/d54-upstream-dns.pid
if [ "$(cat "/proc/$(cat "$pidfile" 2>/dev/null)/comm" 2>/dev/null)" = dnsmasq ]; then exit 0; fi
dnsmasq --conf-file=/dev/null --port=5354 --listen-address=127.0.0.1 --bind-interfaces \
  --no-resolv --no-hosts --addn-hosts="$PWD/src/test/resources/upstream.hosts" \
  --user=root --pid-file="$pidfile"
