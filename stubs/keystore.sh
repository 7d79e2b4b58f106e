#!/usr/bin/env bash
# Made the site stand-in's self-signed TLS certificate (stubs/stub-site.p12, for the server) and a trust
# store holding it (stubs/stub-site-trust.p12, for the app's JVM), both shipped.  Usage: stubs/keystore.sh stubs
set -euo pipefail
target=$1
[ -f "$target/stub-site-trust.p12" ] && exit 0
mkdir -p "$target"
san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$(dirname "$0")/hosts")
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-site \
  -ext "san=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$target/stub-site.p12" \
  -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias site -keystore "$target/stub-site.p12" -storepass changeit -file "$target/stub-site.cer"
keytool -importcert -alias site -file "$target/stub-site.cer" -storetype PKCS12 \
  -keystore "$target/stub-site-trust.p12" -storepass changeit -noprompt
