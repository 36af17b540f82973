#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar and target/aar-test:
# unpacks them, puts their classes on the class path, merges the assets, has Debian's aapt write R
# and target/resources.ap_, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target

# AAR classes: main ones into target/classes, test ones into target/test-classes
unpack() {
  local dir=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$dir"/*/*.aar; do
    [ -e "$aar" ] || continue
    local lib
    lib=$(dirname "$aar")
    if [ ! -e "$lib/.unpacked" ]; then
      unzip -qo "$aar" -d "$lib"
      for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
      done
      touch "$lib/.unpacked"
    fi
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# One assets folder: the app's own and jQuery from its webjar
rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/"
unzip -p "$target/webjars/jquery.jar" 'META-INF/resources/webjars/jquery/*/jquery.min.js' \
  > "$target/assets/jquery.3.2.1.min.js"

# Resources: the app's first so that its values win, then every AAR that has some
res=(-S src/main/res)
packages=()
for lib in "$target"/aar/*/; do
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric 4.18.1 reads these three keys
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cl.newt66y
EOF
