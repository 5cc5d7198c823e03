#!/bin/sh
# Maven's resource step (pom.xml): unpacks the AndroidX and Cordova aars copied to target/aars,
# puts their classes in target/classes, and has Debian's aapt link the app's, Capacitor's and the
# aars' resources into target/resources.ap_ with R classes in target/generated-sources/r.
# $1 is Capacitor's src/main folder.
set -e
capacitor=$1
res=""
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 1 lacks the short form <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $dir/res"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" $res \
    -A src/main/assets -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J target/generated-sources/r \
    --custom-package com.getcapacitor.android \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
