#!/usr/bin/env bash
# Stand-in for the relay service: starts it on https://www.relay-service.example (port 443) and relay.example:8099.
# Usage (from anywhere): stubs/relay/run.sh [httpsPort=443] [socketPort=8099] [bind=127.0.0.1]
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$dir/../.." && pwd)"
cd "$root"
"$dir/make-cert.sh"
if [ ! -f target/r2b.jar ]; then
	mvn -q -B package -DskipTests
fi
echo "Give the application's JVM these flags:"
echo "  -Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/relay-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dh2.bindAddress=127.0.0.1"
exec java -cp "target/r2b.jar:target/lib/*" -Drelay.httpsPort=443 -Drelay.keystore="$dir/relay-keystore.p12" \
	-Drelay.keystorePassword=changeit relayservice.RelayServiceStandIn "$@"
