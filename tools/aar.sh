#!/usr/bin/env bash
# Puts the AndroidX AARs that Maven copied to target/aar on the class paths, links the resources of
# the app and of every AAR with Debian's aapt (v1) against the API-29 framework table, compiles the
# R classes and writes the test_config.properties Robolectric reads.
# Usage: tools/aar.sh <target dir>   (run by Maven in generate-sources)
set -euo pipefail
target=$(realpath "$1")
base=$(dirname "$target")
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes"

res_args=()
packages=()
# $1: folder of .aar files, $2: classes folder, $3: folder whose AARs are skipped
unpack() {
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -n "$3" ] && [ -e "$3/$name.aar" ] && continue
    dir=$work/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -f "$dir/R.txt" ]; then
      # aapt v1 reads neither <id name=".."/> nor attributes newer than its table (API 29).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aar/main" "$target/classes" ""
unpack "$target/aar/test" "$target/test-classes" "$target/aar/main"

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selvotro
EOF
