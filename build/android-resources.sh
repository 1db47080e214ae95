#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes on the class path, resources for aapt) and runs aapt once:
# com.aldavo.R, the R classes of the libraries that have resources, and the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack_classes() { # aar, destination
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  if [ -f "$tmp/classes.jar" ]; then unzip -q -o "$tmp/classes.jar" -d "$dest"; fi
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"; done
  echo "$tmp"
}

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  tmp=$(unpack_classes "$aar" "$target/classes")
  name=$(basename "$aar" .aar)
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$work/$name"
    cp -r "$tmp/res" "$work/$name/res"
    # aapt v1 reads neither <id name="x"/> nor android:lStar (newer than its framework resources).
    find "$work/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' \
      -e '/<attr name="android:lStar"[^>]*\/>/d' -e '/<item name="android:lStar">/d' {} +
    res_args+=(-S "$work/$name/res")
  fi
  if [ -s "$tmp/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
  fi
  rm -rf "$tmp"
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  tmp=$(unpack_classes "$aar" "$target/test-classes")
  rm -rf "$tmp"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.aldavo
PROPS
