#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin from pom.xml):
#   main: explode the AARs into target/classes, generate R and package the resources with aapt.
#   test: explode the test-only AARs, write Robolectric's test_config.properties and build the
#         native library stand-in from stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main

explode() { # explode AAR CLASSES_DIR: unzip the AAR beside it and its jars into CLASSES_DIR
  local aar=$1 out=$target/exploded/$(basename "$1" .aar)
  rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  # aapt1 takes ids in values files only as items.
  find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  return 0
}

case "$1" in
main)
  mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"
  res=(-S src/main/res -S "$cap/res")
  packages=com.getcapacitor.android
  for aar in "$target"/aars/main/*.aar; do
    explode "$aar" "$target/classes"
    dir=$target/exploded/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
  cp -r "$cap/assets/." "$target/assets/"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
  ;;
test)
  mkdir -p "$target/test-classes/com/android/tools" "$target/native"
  for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes"
  done
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.fendario.wallet.sdk
PROPS
  gcc -shared -fPIC -o "$target/native/libMyLibName.so" stubs/native/MyLibName.c
  ;;
esac
