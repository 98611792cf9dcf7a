#!/bin/sh
# Unzips each AAR's classes.jar into target/classes, and its res/ and manifest into target/aar-res/NAME for aapt.
set -e
cd "${1:-$(dirname "$0")}/target"
mkdir -p classes aar-res
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aar-res/$name" && mkdir -p "aar-res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "aar-res/$name" 2>/dev/null || true
    unzip -p "$aar" classes.jar > classes.jar.tmp 2>/dev/null || true
    [ -s classes.jar.tmp ] && unzip -qo classes.jar.tmp -d classes -x 'META-INF/MANIFEST.MF'
    rm -f classes.jar.tmp
done
