#!/usr/bin/env bash
# Starts the app under Robolectric (its host here), pointed at the stand-in servers in stubs/.
#   ./start.sh               the launcher: LoadingActivity, then every screen it opens
#   ./start.sh DltActivity   one page directly (the pages lie behind the licence check)
#   ./start.sh --no-server   the launcher with no server running
# Pictures of each screen: target/start/*.png
set -euo pipefail
cd "$(dirname "$0")"
page="${1:-}"
args=()
if [ "$page" != "--no-server" ]; then
  coproc SERVER { exec python3 stubs/server.py --port 0 --data stubs/data --state target/stub-state; }
  trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
  read -r _ port <&"${SERVER[0]}"
  args+=("-Dzoushitu.api.url=http://127.0.0.1:$port/" "-Dzoushitu.gateway.url=http://127.0.0.1:$port/")
else
  page=""   # pom.xml points the app at a port of this machine where nothing listens
fi
rm -rf target/start
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.page="$page" "${args[@]}"
ls target/start
