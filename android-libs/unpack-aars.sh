#!/bin/bash
# Unpacks each AAR in target/aars: its classes into target/classes, its resources into
# target/aar-res/<name>/res, and its package name into target/aar-res/<name>/package.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aar-res
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=aar-res/$name
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d classes -x 'META-INF/*'
    done
    rm -rf "$out"/classes.jar "$out"/libs
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out"/AndroidManifest.xml | head -1 > "$out"/package
    # Debian's aapt wants <item type="id"> where newer AARs write <id>.
    if [ -d "$out"/res/values ]; then
        sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$out"/res/values/*.xml
    fi
done
