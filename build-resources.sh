#!/bin/sh
# Unpacks the aars that Maven copied to target/aars and target/test-aars: their classes go to
# target/classes and target/test-classes, their res/ folders to aapt, which packs the app's
# resources into target/resources.ap_ and writes the libraries' R classes to target/generated-sources/r.
set -e
target=$(pwd)/target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resources="" packages=""
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case "$aar" in *test-aars*) classes=test-classes ;; *) classes=classes ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$target/$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        resources="$resources -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
packages=${packages#:}
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" --custom-package "${packages%%:*}" --extra-packages "${packages#*:}"
