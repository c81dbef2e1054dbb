#!/usr/bin/env bash
# Build step, called by Maven in generate-sources with the target folder:
# unpacks the AARs that Maven copied, puts their classes on the class path
# (the test AARs' on the test class path) and makes R and res.ap_ with aapt.
set -euo pipefail
target=$1

unpack() {
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res=() packages=()
for dir in "$target"/aars/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -F "$target/res.ap_" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric finds the app's resources and manifest through this file on the test class path.
echo "android_resource_apk=$target/res.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
