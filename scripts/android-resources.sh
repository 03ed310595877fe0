#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs listed in aars.txt on
# the class path, compiles src/main/res with the AARs' res and assets into the resource APK, makes R.java for
# the app and for each library package, and tells Robolectric where the APK and manifest are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$gen"

res=(-S "$root/src/main/res")
packages=()
for file in $(tr ':' ' ' < "$target/aars.txt"); do
  aar=$target/aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$target/classes"; fi
  # AndroidX, which play-services brings, redefines the support library's attributes.
  if [ -d "$aar/res" ] && [[ $file != */androidx/* ]]; then res+=(-S "$aar/res"); fi
  if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$target/assets"; fi
  packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" -J "$gen" -F "$target/facetracker.ap_" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/facetracker.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.midavel.facetracker
CONFIG
