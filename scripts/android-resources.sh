#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml in generate-sources. It puts the
# classes of each AAR that maven-dependency-plugin copied (target/aar) on the class path, links the
# app's, Capacitor's and the AARs' res and assets into one resource APK with Debian's aapt, writes
# R.java for the app, com.getcapacitor.android and each AAR package with resources (androidx.viewpager's
# R is committed in src/main/java), and tells Robolectric where that APK and the manifest are.
# Usage: android-resources.sh TARGET_DIR CAPACITOR_SRC_MAIN ANDROID_JAR
set -euo pipefail
target=$1 capacitor=$2 android_jar=$3
cd "$(dirname "$0")/.."
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

# An AAR unpacked, its classes.jar and libs/*.jar into a class folder.
unpack() {
  mkdir -p "$3"
  unzip -qqo "$1" -d "$3"
  for jar in "$3"/classes.jar "$3"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$2"; fi
  done
  rm -f "$2/module-info.class"
}

extra=com.getcapacitor.android
res=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aar/main/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  unpack "$aar" "$target/classes" "$dir"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads only the long form of an id item.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then extra=$extra:$pkg; fi
done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes" "$work/aar/$(basename "$aar" .aar)"; done

cp -r "$capacitor/assets/." src/main/assets/. "$work/assets/"
# What Capacitor's tooling copies into the web dir beside cordova_plugins.js.
cp node_modules/@capacitor/core/cordova.js "$work/assets/public/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$work/assets" \
  -I "$android_jar" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$work/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=one.ldnaiva.cypheresscrm
EOF
