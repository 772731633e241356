#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied the AARs to target/aar/*.aar (main) and target/aar-test/*.aar (test only).
#
#  1. unzips every AAR into target/aar/NAME/ (and target/aar-test/NAME/)
#  2. unzips the classes.jar of every main AAR into target/classes, so javac and the
#     tests see them (the test-only AARs' classes.jar are put on the test class path by
#     surefire's additionalClasspathElements)
#  3. runs Debian's aapt over the app's res/ plus every AAR's res/:
#       -J  R.java for the app package and for each AAR package that has resources
#       -F  the compiled resource apk that Robolectric reads (test_config.properties)
#
# usage: android-prepare.sh BASEDIR BUILD_DIR OUTPUT_DIR
set -euo pipefail

basedir=$1
build=$2
classes=$3

aapt=${AAPT:-aapt}
framework_res=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$basedir/src/main/AndroidManifest.xml
app_res=$basedir/src/main/res
app_assets=$basedir/src/main/assets
gen=$build/generated-sources/aapt
apk=$build/android/resources.ap_

if ! command -v "$aapt" >/dev/null 2>&1; then
    echo "android-prepare: '$aapt' not found; install it with: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi
if [ ! -f "$framework_res" ]; then
    echo "android-prepare: $framework_res not found; install it with: apt-get install -y android-framework-res" >&2
    exit 1
fi

# 1. unzip the AARs (an AAR is a zip; 'jar' ships with every JDK, unlike 'unzip')
unpack() {   # unpack DIR: DIR/NAME.aar -> DIR/NAME/
    local dir=$1 aar name
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        rm -rf "${dir:?}/$name"
        mkdir -p "$dir/$name"
        (cd "$dir/$name" && jar xf "$aar")
    done
}
unpack "$build/aar"
unpack "$build/aar-test"

# 2. main AAR classes into target/classes
mkdir -p "$classes"
for jar in "$build"/aar/*/classes.jar; do
    [ -e "$jar" ] || continue
    (cd "$classes" && jar xf "$jar")
done
rm -rf "$classes/META-INF/MANIFEST.MF"

# 3. aapt
args=(package -f -m --auto-add-overlay
      -M "$manifest"
      -I "$framework_res"
      -S "$app_res")
extra=()
for dir in "$build"/aar/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        extra+=("$pkg")
    fi
done
if [ -d "$app_assets" ]; then
    args+=(-A "$app_assets")
fi
if [ ${#extra[@]} -gt 0 ]; then
    args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
fi
rm -rf "$gen"
mkdir -p "$gen" "$(dirname "$apk")"
args+=(-J "$gen" -F "$apk")

echo "android-prepare: $aapt ${args[*]}"
"$aapt" "${args[@]}"
