#!/usr/bin/env bash
# Makes the stand-in server's TLS key (for the app's host names) and the trust store that points the
# app's JVM at it (-Djavax.net.ssl.trustStore). Usage: standin-keys.sh OUT_DIR
set -euo pipefail
out=$1
mkdir -p "$out"
cd "$out"
[ -f keystore.p12 ] && [ -f truststore.p12 ] && exit 0
rm -f keystore.p12 truststore.p12 standin.crt
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in" -storetype PKCS12 -keystore keystore.p12 -storepass standin \
    -ext "SAN=dns:*.elnovik.test,dns:ads.adconfig.example,dns:iap.newsapp.example,dns:localhost"
keytool -exportcert -alias standin -keystore keystore.p12 -storepass standin -file standin.crt
keytool -importcert -noprompt -alias standin -file standin.crt -storetype PKCS12 \
    -keystore truststore.p12 -storepass standin
