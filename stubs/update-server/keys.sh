#!/usr/bin/env bash
# Makes, in the folder given, what points the update server's host name at the stand-in on this
# machine: a self-signed certificate for that name (server.p12, for UpdateServer.java), a trust
# store holding it (trust.p12) and a hosts file mapping the name to 127.0.0.1. The JVMs of the tests
# and the start command are given the last two (pom.xml). Made once; an existing set is kept.
set -euo pipefail
host=apps.roadservice.example
password=changeit
mkdir -p "$1"
cd "$1"
[ ! -f trust.p12 ] || exit 0
rm -f server.p12 server.cer
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" \
  -ext "SAN=dns:$host" -keystore server.p12 -storetype PKCS12 -storepass $password -keypass $password
keytool -exportcert -alias server -keystore server.p12 -storepass $password -file server.cer
keytool -importcert -noprompt -alias server -file server.cer -keystore trust.p12 \
  -storetype PKCS12 -storepass $password
echo "127.0.0.1 $host" > hosts
