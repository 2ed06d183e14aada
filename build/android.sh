#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, jetifies the support-library ones, and runs Debian's aapt (v1)
# over src/main/res and every AAR's res: writes R.java for the app and the libraries, the resource apk,
# and the test_config.properties through which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
JETIFY="appintro"
unpack() { # $1 = aar-files dir, $2 = unpack dir
  rm -rf "$2"; mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); src=$aar
    for j in $JETIFY; do
      if [[ $name == $j-* ]]; then
        src=$T/jetified/$name.aar
        [ -f "$src" ] || { mkdir -p "$T/jetified"; java -cp "$T/jetifier/*" build/Jetify.java "$aar" "$src"; }
      fi
    done
    mkdir -p "$2/$name"; (cd "$2/$name" && jar xf "$src")
  done
}
unpack "$T/aar-files" "$T/aars"
unpack "$T/test-aar-files" "$T/test-aars"

res=(); pkgs=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && res+=(-A "$d/assets")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --custom-package com.cymetec.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cymetec.android
PROPS
