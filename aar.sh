#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources). Maven puts no AAR on a class path: this unpacks the
# support libraries' AARs, puts their classes.jar on the main (or, for androidx.test, the test) class
# path, makes the R classes and the resources APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=() packages=()
for aar in $(find "$t/aar" -name '*.aar'); do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $aar in */androidx/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    mkdir -p "$classes" && (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
