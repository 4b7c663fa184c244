#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, puts their
# classes on the main and test class paths, and makes R for the app and the AndroidX packages.
set -euo pipefail
T=target
rm -rf "$T/aar"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for kind in app test; do
    dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
    for aar in "$T"/aars/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar/$kind/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
    done
done
# aapt v1 reads neither <id name="x"/> nor a format on an android: attribute in a styleable.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec perl -pi -e \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
res=()
for dir in $(ls -d "$T"/aar/app/*/res 2>/dev/null | sort); do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.common \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1
