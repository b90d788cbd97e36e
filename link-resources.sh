#!/bin/bash
# Links src/main/res with the AARs' resources (unpacked by android-libs/unpack-aars.sh) through
# Debian's aapt: R.java for com.draratia and each AAR package, and the resources apk that
# Robolectric loads.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p "$gen"
args=()
packages=()
for dir in android-libs/target/aar-res/*; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(cat "$dir/package")
    [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F target/resources.ap_
