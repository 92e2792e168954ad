#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes and links
# all res (the app's, Capacitor's and the AARs') with aapt into target/resources.apk, with R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in target/aar/*.aar; do
    d=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    # androidx.viewpager.R is the project's own
    if [ "$pkg" != androidx.viewpager ]; then pkgs+=("$pkg"); fi
    # aapt can't read <id/> tags; the ids that those libraries use are declared in src/main/res
    if [ -d "$d/res" ] && ! grep -rqs '<id ' "$d/res/values"; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -F target/resources.apk
