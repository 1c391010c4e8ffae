#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that dependency:copy-dependencies left in
# target/aar (their classes go beside the app's or the tests' own), links the app's resources and
# assets with theirs through Debian's aapt into target/goodyess.ap_ with the libraries' R classes,
# and makes the sign-in stand-in's certificate (stubs/server) and the trust store the tests use.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
res=() pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  if [ -f "$T/aar/main/$name.aar" ]; then
    out=$T/classes
    if [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
  fi
  mkdir -p "$out"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
done

mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/goodyess.ap_" -J "$T/generated-sources/aapt" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

S=$T/standin
if [ ! -f "$S/truststore.p12" ]; then
  mkdir -p "$S"
  keytool -genkeypair -keystore "$S/server.p12" -storetype PKCS12 -storepass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:www.lexibox.example,dns:www.appsite.example,dns:localhost 2>"$S/keytool.log"
  keytool -exportcert -keystore "$S/server.p12" -storepass standin -alias standin -file "$S/standin.crt" 2>>"$S/keytool.log"
  keytool -importcert -noprompt -keystore "$S/truststore.p12" -storetype PKCS12 -storepass standin \
    -alias standin -file "$S/standin.crt" 2>>"$S/keytool.log"
fi
