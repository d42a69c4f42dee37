#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes where kotlinc (target/aar-classes), javac and surefire (target/classes) find them, and makes
# R.java and the resources apk that Robolectric loads with Debian's aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
gen=$target/generated-sources
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$gen/r" "$gen/r-app"
mkdir -p "$target/aar-classes" "$target/classes" "$gen/r" "$gen/r-app/com/sybera/integritybytes"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/aar-classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) does not read aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
cp -r "$target/aar-classes/." "$target/classes/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R goes to kotlinc too; the libraries' R (large) to javac only.
mv "$gen/r/com/sybera/integritybytes/mobile" "$gen/r-app/com/sybera/integritybytes/"
