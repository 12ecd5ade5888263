#!/usr/bin/env bash
# Stand-in for Azure Blob storage: starts Azurite (npm package azurite) on https://127.0.0.1:443.
# Installs the package if needed, makes a self-signed certificate for *.blob.core.windows.net and
# localhost (run/cert.pem, run/key.pem; run/server.p12 for the CACloud web-service stand-in in
# stubs/001_ca), a JKS trust store holding it (run/truststore.jks) and a hosts file for the JVM
# (run/hosts) that maps the account's host <account>.blob.core.windows.net to 127.0.0.1. The account comes from account.properties. Java
# reaches it with -Djdk.net.hosts.file=run/hosts -Djavax.net.ssl.trustStore=run/truststore.jks
# -Djavax.net.ssl.trustStorePassword=<storepass>. Stop it with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
. ./account.properties
[ -x node_modules/.bin/azurite-blob ] || npm ci --no-audit --no-fund --loglevel=error
bash ./stop.sh
mkdir -p run
if [ ! -f run/server.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:*.blob.core.windows.net,DNS:localhost,IP:127.0.0.1" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  rm -f run/truststore.jks
  keytool -importcert -noprompt -alias stand-in -file run/cert.pem -keystore run/truststore.jks \
    -storetype JKS -storepass "$storepass" >/dev/null 2>&1
  openssl pkcs12 -export -in run/cert.pem -inkey run/key.pem -name stand-in -out run/server.p12 \
    -passout "pass:$storepass"
fi
printf '127.0.0.1 localhost\n127.0.0.1 %s.blob.core.windows.net\n' "$account" > run/hosts
rm -rf run/data
AZURITE_ACCOUNTS="$account:$key" nohup node_modules/.bin/azurite-blob --blobHost 127.0.0.1 \
  --blobPort 443 --cert run/cert.pem --key run/key.pem --disableTelemetry --skipApiVersionCheck \
  --location run/data > run/azurite.log 2>&1 &
echo $! > run/azurite.pid
for _ in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "Azurite listens on 127.0.0.1:443"; exit 0; fi
  kill -0 "$(cat run/azurite.pid)" 2>/dev/null || break
  sleep 0.5
done
cat run/azurite.log >&2
echo "Azurite did not start" >&2
exit 1
