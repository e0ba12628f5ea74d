#!/usr/bin/env bash
# Self-signed key for the Web API stand-in (stubs/webapi) and a trust store holding its certificate.
set -euo pipefail
OUT=$1; mkdir -p "$OUT"
[ -f "$OUT/truststore.p12" ] && exit 0
KT="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/keytool"
"$KT" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.spotify.com -ext SAN=dns:api.spotify.com,dns:i.scdn.co,dns:localhost,ip:127.0.0.1 \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
"$KT" -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt"
"$KT" -importcert -alias server -file "$OUT/server.crt" -keystore "$OUT/truststore.p12" \
  -storetype PKCS12 -storepass changeit -noprompt
