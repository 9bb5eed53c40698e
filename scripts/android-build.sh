#!/usr/bin/env bash
# The Android steps Maven has no plugin for (called by pom.xml).
#   main: the AARs' classes into target/classes; their res/ with src/main/res into one resource
#         table (target/app.ap_, Debian's aapt), with the libraries' R classes as sources.
#   test: the test AARs' classes into target/test-classes; the stand-in native libraries of
#         stubs/native into target/native; the test manifest (the app's, plus ui-test-manifest's
#         activity, as Gradle's manifest merge would add it); the test mail server's key store
#         and the trust store for its certificate (target/tls).
set -euo pipefail
mode=$1
framework=$2
cd "$(dirname "$0")/.."
t=target

# Unpacks each AAR of $1 once into $t/aar-x and copies its jars' classes into $2.
unpack() {
  mkdir -p "$2" "$t/aar-x"
  [ -f "$2/.aar-$1" ] && return 0
  for aar in "$t/$1"/*.aar; do
    out="$t/aar-x/$(basename "$aar" .aar)"
    rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
  touch "$2/.aar-$1"
}

# Builds the resource table for manifest $1 into $2. Debian's aapt knows the framework of
# Android 10 only, so the manifest it reads leaves out attributes that came later.
package() {
  local manifest=$1 out=$2
  shift 2
  mkdir -p "$t/aapt-manifest"
  sed '/android:dataExtractionRules=/d' "$manifest" > "$t/aapt-manifest/AndroidManifest.xml"
  mapfile -t res < "$t/aapt-res.txt"
  aapt package -f --auto-add-overlay --no-version-vectors -M "$t/aapt-manifest/AndroidManifest.xml" \
    -I "$framework" "${res[@]}" -F "$out" "$@"
}

if [ "$mode" = main ]; then
  unpack aar "$t/classes"
  res=(-S src/main/res)
  packages=()
  for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/aar-x/$name"
    if [ -d "$x/res" ] && [ ! -d "$t/aar-res/$name" ]; then
      mkdir -p "$t/aar-res" && cp -r "$x/res" "$t/aar-res/$name"
      # Debian's aapt (Android 10) lacks aapt2's <id name=".."/> shorthand and android:lStar.
      grep -rl '<id name=' "$t/aar-res/$name" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
      grep -rl 'android:lStar' "$t/aar-res/$name" | xargs -r sed -i '/<attr name="android:lStar"/d' || true
    fi
    [ -d "$t/aar-res/$name" ] && res+=(-S "$t/aar-res/$name")
    package=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
    if [ -s "$x/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
  done
  printf '%s\n' "${res[@]}" > "$t/aapt-res.txt"
  printf '%s\n' "${packages[@]}" | sort -u | paste -sd : > "$t/aapt-packages.txt"
  rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
  package src/main/AndroidManifest.xml "$t/app.ap_" -m -J "$t/generated-sources/r" \
    --custom-package com.briverix.vault --extra-packages "$(cat "$t/aapt-packages.txt")"
  # The app's R class is the committed one; aapt's copy is kept aside to compare the ids.
  mv "$t/generated-sources/r/com/briverix/vault/R.java" "$t/aapt-R.java"
else
  unpack aar-test "$t/test-classes"
  mkdir -p "$t/native"
  include="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include"
  for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O2 -I "$include" -I "$include/linux" -o "$t/native/lib$(basename "$c" .c).so" "$c"
  done
  activity=$(tr '\n' ' ' < "$(echo "$t"/aar-x/ui-test-manifest-*/AndroidManifest.xml)" | grep -o '<activity[^>]*/>' | tr -s ' ')
  mkdir -p "$t/test-manifest"
  sed "s#</application>#    $activity\n    </application>#" src/main/AndroidManifest.xml > "$t/test-manifest/AndroidManifest.xml"
  package "$t/test-manifest/AndroidManifest.xml" "$t/test.ap_"
  # The test mail server's TLS key (a self-signed certificate for 127.0.0.1, served by GreenMail's
  # SMTPS) and a trust store holding only that certificate, which surefire gives the test JVM.
  if [ ! -f "$t/tls/trust.p12" ]; then
    keytool="$(dirname "$(readlink -f "$(command -v javac)")")/keytool"
    rm -rf "$t/tls" && mkdir -p "$t/tls"
    "$keytool" -genkeypair -noprompt -alias smtp -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=127.0.0.1 -ext SAN=IP:127.0.0.1 -storetype PKCS12 -keystore "$t/tls/server.p12" \
      -storepass changeit -keypass changeit
    "$keytool" -exportcert -noprompt -alias smtp -keystore "$t/tls/server.p12" -storepass changeit \
      -file "$t/tls/server.cer"
    "$keytool" -importcert -noprompt -alias smtp -file "$t/tls/server.cer" -storetype PKCS12 \
      -keystore "$t/tls/trust.p12" -storepass changeit
  fi
fi
