#!/bin/bash
# Unpacks the AAR libraries onto the class paths and compiles the resources with aapt.
# Arguments: the build directory, the framework-res.apk that aapt links against.
set -e
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/unpacked" "$target/generated-sources/aapt"
res_args=(-S src/main/res)
packages=()

unpack() { # aar, class directory
    local dir="$target/unpacked/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
        [ -d "$dir/res/values" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$aar")" ]; then
        unzip -q -o "$aar" classes.jar -d "$target/unpacked/test"
        unzip -q -o "$target/unpacked/test/classes.jar" -d "$target/test-classes"
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" "${assets[@]}" -J "$target/generated-sources/aapt" \
    --extra-packages "$extra" -F "$target/app.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/app.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=net.valnoria.online
PROPS
