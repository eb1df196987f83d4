#!/bin/sh
# Joins the AARs as an APK build does: their classes into target/classes, their res and
# assets into aapt, which writes R for the app and each library, and the test config
# that tells Robolectric where the app's resources are. Run by Maven in generate-sources.
set -e
T=target; A=$T/aars; ASSETS=$T/merged-assets
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $ASSETS $T/classes/com/android/tools
RES=""; PKGS=""
for aar in $A/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $ASSETS/; fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. $ASSETS/; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FRAMEWORK -J $T/generated-sources/r -A $ASSETS -F $T/resources.ap_ --extra-packages "${PKGS#:}"
B=$(pwd)/$T
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.beltador.wezoo2\nandroid_merged_assets=%s\n' \
  "$(pwd)/src/main/AndroidManifest.xml" "$B/resources.ap_" "$B/merged-assets" > $T/classes/com/android/tools/test_config.properties
