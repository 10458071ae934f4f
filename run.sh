#!/usr/bin/env bash
# bash run.sh test    builds the app and runs every test
# bash run.sh start   launches the app under Robolectric from its launcher intent (AppLauncher)
# Both start the API stand-in (stubs/ApiServer.java) on 127.0.0.1:443 and stop it at the end.
# The app's JVM reaches it through the hosts file and trust store made here (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
tls=target/tls
if [ ! -f $tls/hosts ]; then
  mkdir -p $tls
  keytool -genkeypair -alias api -keyalg RSA -dname CN=api.sample-service.example -ext SAN=dns:api.sample-service.example \
    -validity 3650 -storetype PKCS12 -keystore $tls/server.p12 -storepass changeit
  keytool -exportcert -alias api -keystore $tls/server.p12 -storepass changeit -file $tls/api.cer
  keytool -importcert -noprompt -alias api -file $tls/api.cer -storetype PKCS12 -keystore $tls/trust.p12 -storepass changeit
  printf '127.0.0.1 api.sample-service.example\n127.0.0.1 localhost\n' > $tls/hosts
fi
java stubs/ApiServer.java $tls/server.p12 changeit &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
case "${1:-}" in
  test) mvn -B test "${@:2}" ;;
  start) mvn -B -q test -Dtest=AppLauncher ;;
  *) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
