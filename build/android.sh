#!/usr/bin/env bash
# Run by Maven in generate-sources: Maven puts no AAR on a class path, so this unzips each AAR's
# classes into target/classes (test-only ones into target/test-classes), then packages the app's,
# Capacitor's and the AARs' resources with Debian's aapt and generates the libraries' R classes.
set -euo pipefail
[ -d node_modules ] || npm ci
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res -S $CAP/res) pkgs=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  [ -f $T/aars/main/$name.aar ] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
  [ $out = $T/classes ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  case $pkg in com.brilalix.app|androidx.viewpager) ;; *) pkgs+=("$pkg") ;; esac
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
