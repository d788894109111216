#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin has
# copied the AARs to target/aar/main (the app's) and target/aar/test (Robolectric's). Does the
# part of the Android Gradle plugin's work that the tests need:
#   1. unpacks each AAR and puts its classes on Maven's class path (target/classes or
#      target/test-classes);
#   2. links the app's and the libraries' resources with aapt into target/app.ap_ and writes the
#      libraries' R classes to target/generated-sources/r (not the app's: src/main/java has R.java);
#   3. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest
#      and the resource apk are.
# Usage: android-build.sh FRAMEWORK   (a framework-res apk, or a folder holding resources.arsc)
# Needs: aapt (Debian package aapt), unzip.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=$1
T=$PWD/target
X=$T/aar/x
CAP=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$X" "$T/generated-sources/r" "$T/assets"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

# unpack AAR CLASSDIR: explode the AAR under $X, and its jars into CLASSDIR
unpack() {
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

RES=() PKGS=()
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  # a library whose R.txt is empty has no R class of its own
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for a in "$T"/aar/test/*.aar; do unpack "$a" "$T/test-classes"; done

# aapt (v1) predates aapt2's <id name="x"/> shorthand
sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' "$X"/*/res/values*/*.xml

cp -r "$CAP/assets/." "$T/assets/"

# -S order is priority order (the app's res first). --custom-package: aapt writes R for that
# package instead of the manifest's (asia.mics.lmsnext); each library package gets an R too.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$CAP/res" "${RES[@]}" \
  -A "$T/assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=asia.mics.lmsnext
EOF
