#!/usr/bin/env bash
# Android resources for one module, run by the root pom (antrun) from the module's folder:
# unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, the test ones
# into target/test-classes), runs aapt over the module's res and every AAR's res, and writes the
# test_config.properties that Robolectric reads. Argument: the R package of the module.
set -euo pipefail
package=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

unpack() { # unpack AAR-FILE CLASSES-DIR
    local dir=$target/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
}

resources=()
packages=()
for aar in $(ls "$target"/aars/*.aar 2>/dev/null | sort); do
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # aapt v1 reads neither <id name="x"/> nor the android:lStar attribute (unknown to its framework).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(ls "$target"/test-aars/*.aar 2>/dev/null | sort); do
    unpack "$aar" "$target/test-classes" > /dev/null
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${resources[@]}" "${assets[@]}" "${extra[@]}" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$package
EOF
