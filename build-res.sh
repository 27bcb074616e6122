#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res/ for aapt) and runs one aapt that
# writes R for the app, for io.binocular.capturelibrary and for every AAR package, and the resource
# apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-unpacked"
RES_ARGS=()
PACKAGES=io.binocular.capturelibrary
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    PACKAGES="$PACKAGES:$pkg"
  fi
done
# Up to date: the same files in the manifest, res/ and assets/, none newer than the last aapt output.
LISTING=$(find src/main/AndroidManifest.xml src/main/res src/main/assets | sort)
if [ -f "$T/resources.ap_" ] && [ "$LISTING" = "$(cat "$T/res-files.txt" 2>/dev/null)" ] \
   && [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets -newer "$T/resources.ap_" | head -1)" ]; then
  exit 0
fi
echo "$LISTING" > "$T/res-files.txt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$PACKAGES" -F "$T/resources.ap_"
