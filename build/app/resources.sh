#!/bin/sh
# Packs src/main/res and the AARs' res/ into target/resources.ap_ with Debian's aapt, writes the
# library packages' R classes, checks that aapt gives the app's resources the ids of
# src/main/java/co/valleto/app/R.java, and writes Robolectric's test_config.properties.
set -e
app=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$app/../.." && pwd)
target="$app/target"
rm -rf "$target/lib-res" "$target/generated-sources/r"
mkdir -p "$target/lib-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/assets"
dirs="" packages=""
for lib in "$top"/build/aars/target/aar-res/*; do
    [ -d "$lib/res" ] || continue
    name=$(basename "$lib")
    cp -r "$lib/res" "$target/lib-res/$name"
    # Debian's aapt is of Android 10: it knows no android:lStar and no <id name="x"/> form.
    find "$target/lib-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    dirs="$dirs -S $target/lib-res/$name"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
# Debian's aapt (Android 10) lacks android:dataExtractionRules (Android 12): it packs a copy without it.
mkdir -p "$target/aapt" && sed '/android:dataExtractionRules=/d' "$top/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" -S "$top/src/main/res" $dirs \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F "$target/resources.ap_" -J "$target/generated-sources/r"
generated="$target/generated-sources/r/co/valleto/app/R.java"
sed -n 's/.*public static int \([a-zA-Z0-9_]*\) = \(0x[0-9a-f]*\);.*/\1=\2/p' "$top/src/main/java/co/valleto/app/R.java" | while read -r pair; do
    grep -q "int ${pair%%=*}=${pair#*=};" "$generated" || { echo "aapt gave another id than R.java: $pair" >&2; exit 1; }
done
rm "$generated"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=co.valleto.app
PROPS
