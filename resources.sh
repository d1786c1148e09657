#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes into target/classes and packs the resources
# with aapt: target/resources.ap_ for Robolectric and the libraries' R classes for the compiler.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked
mkdir -p target/aar-unpacked target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
    dir="target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt knows no <id name="..."/>, only <item type="id" name="..."/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -I target/framework.jar -F target/resources.ap_ -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
