#!/bin/bash
# Unpacks the library AARs and compiles the Android resources with Debian's aapt:
# R classes for the app and every library with resources, the resource package
# and the config file that Robolectric reads from the test class path.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.jalvovia.sitongbada
CFG
