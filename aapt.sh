#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs (their classes into target/classes), then has aapt
# make the resource APK and the R classes of the library packages, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' -e '/"android:lStar"/d' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core still reads ColorStateListItem_android_lStar: it gets the index of the app's lStar.
find target/generated-sources/r -name R.java -exec sed -i \
    's/^\(\s*\)public static int ColorStateListItem_lStar = \(.*\)$/&\n\1public static int ColorStateListItem_android_lStar = \2/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelbetec.weddingrsvp\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app.apk" > target/classes/com/android/tools/test_config.properties
