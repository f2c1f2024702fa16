#!/bin/bash
# Starts the whole program on this machine (DESIGN.md section 3): builds the war, starts the shared HSQLDB server
# (files under data/) and the stand-ins, then one Jetty on http://127.0.0.1:8080 serving /luna, /editor and /solr.
# Ctrl-C stops everything.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p data/db
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

java -cp target/run/hsqldb.jar org.hsqldb.server.Server --address 127.0.0.1 --port 9001 \
     --database.0 file:data/db/insight --dbname.0 insight --silent true > data/hsqldb.log 2>&1 &
pids+=($!)

# stand-in for the legacy image/user server (stubs/, DESIGN.md section 5)
mkdir -p data/legacy
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dlegacy.dir=data/legacy -Dlegacy.store=data/legacy/store.ser \
     stubs.legacy.LegacyUserServer 127.0.0.1 2840 > data/legacy-server.log 2>&1 &
pids+=($!)

mvn -B jetty:run-exploded -DskipTests
