#!/bin/bash
# Build step (mvn generate-sources): unpacks the fetched Android libraries' classes onto the class
# path, then builds the app's resources, Capacitor's and the libraries' with Debian's aapt into
# target/app.ap_ and their R classes into target/gen, and points Robolectric at them.
set -e
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/libs $T/assets $T/gen
mkdir -p $T/classes $T/libs $T/assets $T/gen $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aars/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $T/classes; continue; fi
  d=$T/libs/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 knows neither aapt2's <id> tag nor android:lStar (API 31, after framework-res's API 29).
grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' $T/libs | xargs -r sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|'
cp $CAP/assets/native-bridge.js $T/assets/
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
