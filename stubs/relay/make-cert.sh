#!/usr/bin/env bash
# Stand-in for the relay service's TLS certificate: makes (once) a self-signed key store for the relay service
# stand-in and a trust store for the JVMs that call it. Usage: stubs/relay/make-cert.sh [--force]
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
ks="$dir/relay-keystore.p12"
ts="$dir/relay-truststore.p12"
pass=changeit

if [ "${1:-}" != "--force" ] && [ -f "$ks" ] && [ -f "$ts" ]; then
	exit 0
fi
rm -f "$ks" "$ts" "$dir/relay-cert.pem"

keytool -genkeypair -noprompt -alias relay -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=www.relay-service.example, O=Relay service stand-in" \
	-ext "SAN=dns:www.relay-service.example,dns:relay.example,dns:admin.relay-service.example,dns:localhost,ip:127.0.0.1" \
	-storetype PKCS12 -keystore "$ks" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias relay -keystore "$ks" -storepass "$pass" -file "$dir/relay-cert.pem"

# The trust store holds the JDK's usual roots (when found) plus the stand-in's certificate.
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v keytool)")")")/lib/security/cacerts"
if [ -f "$cacerts" ]; then
	keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
		-destkeystore "$ts" -deststoretype PKCS12 -deststorepass "$pass" >/dev/null 2>&1 || true
fi
keytool -importcert -noprompt -alias relay-service-stand-in -file "$dir/relay-cert.pem" \
	-storetype PKCS12 -keystore "$ts" -storepass "$pass"
echo "made $ks and $ts (password $pass)"
