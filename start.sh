#!/bin/bash
# Starts the whole program on this machine: builds the war, starts the shared HSQLDB server
# (files under data/) and the stand-ins, then one Jetty on http://127.0.0.1:8080 serving /luna, /editor and /solr.
# Ctrl-C stops everything.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p data/db data/editor/graphics data/editor/uploads data/editor/imports
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

java -cp target/run/hsqldb.jar org.hsqldb.server.Server --address 127.0.0.1 --port 9001 \
     --database.0 file:data/db/insight --dbname.0 insight --silent true > data/hsqldb.log 2>&1 &
pids+=($!)

# stand-in for the legacy image/user server (stubs/)
mkdir -p data/legacy
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dlegacy.dir=data/legacy -Dlegacy.store=data/legacy/store.ser \
     stubs.legacy.LegacyUserServer 127.0.0.1 2840 > data/legacy-server.log 2>&1 &
pids+=($!)

# stand-ins for the media server and the media processor over the shared media folder (stubs/)
mkdir -p data/media
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dmedia.dir=data/media stubs.media.MediaServer 127.0.0.1 8095 > data/media-server.log 2>&1 &
pids+=($!)
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dmedia.dir=data/media stubs.media.MediaProcessor 127.0.0.1 8096 > data/media-processor.log 2>&1 &
pids+=($!)

# stand-ins for Google Cloud Storage and Google Vision (stubs/); on first start each writes
# the local service-account key file the editor reads (data/editor/keys/), so no real Google key is used
mkdir -p data/gcs
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dgcs.dir=data/gcs -Dgcs.keyfile=data/editor/keys/storage-key.json \
     stubs.google.StorageStandIn 127.0.0.1 8098 > data/gcs-server.log 2>&1 &
pids+=($!)
java -cp "target/classes:target/insight/WEB-INF/lib/*" -Dvision.keyfile=data/editor/keys/vision-key.json \
     stubs.google.VisionStandIn 127.0.0.1 8099 > data/vision-server.log 2>&1 &
pids+=($!)
for i in $(seq 1 30); do [ -f data/editor/keys/storage-key.json ] && [ -f data/editor/keys/vision-key.json ] && break; sleep 1; done

# stand-in for the user-administration service (stubs/), over the shared database
java -cp "target/classes:target/insight/WEB-INF/lib/*" stubs.webadmin.WebAdminServer > data/webadmin.log 2>&1 &
pids+=($!)

# SMTP server for the front end's mail (GreenMail); mails appear in data/greenmail.log and over IMAP 127.0.0.1:3143
# (login = password = recipient address)
java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=2525 -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port=3143 \
     -Dgreenmail.verbose -jar target/run/greenmail-standalone.jar > data/greenmail.log 2>&1 &
pids+=($!)

# stand-in for reCAPTCHA (stubs/): challenge script at http://127.0.0.1:8100/challenge?k=<public key>; recaptcha4j's
# fixed verification address is reached through it as Jetty's HTTP proxy (loopback stays direct)
java -cp "target/classes:target/insight/WEB-INF/lib/*" stubs.recaptcha.ReCaptchaServer 127.0.0.1 8100 > data/recaptcha.log 2>&1 &
pids+=($!)

mvn -B jetty:run-exploded -DskipTests -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8100
