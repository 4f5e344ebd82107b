#!/usr/bin/env bash
# Makes the stand-in backend's certificate (every host name in ./hosts) and a trust store holding it.
# Usage: make-tls.sh OUT_DIR KEYTOOL
set -e
out=$1; keytool=${2:-keytool}
here=$(cd "$(dirname "$0")" && pwd)
san=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' "$here/hosts" | tr -s ' \t' '\n' | grep -v '^$' | sed 's/^/dns:/' | paste -sd, -)
[ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$here/hosts" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
"$keytool" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
  -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias backend -keystore "$out/server.p12" -storepass changeit -file "$out/backend.crt"
"$keytool" -importcert -noprompt -alias backend -file "$out/backend.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
