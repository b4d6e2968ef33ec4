#!/usr/bin/env bash
# Unpacks each AAR that aars.xml copied, then links the app's and the libraries' resources with Debian's
# aapt against Android 10's framework-res: R for the app and for every library package that has resources,
# the resource APK that Robolectric loads, and Robolectric's test_config.properties.
set -euo pipefail
out=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r" "$out/test-config"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/test-config/com/android/tools"
res_dirs=() packages=()
for file in "$out"/aar-files/*.aar; do
  dir="$out/aar/$(basename "$file" .aar)"
  unzip -q -o "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] || (cd "$dir" && jar cf classes.jar -C "$dir" AndroidManifest.xml)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads ids only in their older form, <item type="id">.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
  -A "$root/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.syvelia.downloader
PROPS
