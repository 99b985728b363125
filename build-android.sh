#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that it copied to target/aar on the class
# path, links their resources and the app's with aapt2 into target/resources.apk and R.java, and points
# Robolectric at them.
set -euo pipefail
t=$PWD/target a=$PWD/target/android
rm -rf "$a" && mkdir -p "$a/res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
libs=() packages=()
for aar in "$t"/aar/*/*.aar; do
  n=$(basename "$aar" .aar)
  d=$a/$n
  unzip -qo "$aar" -d "$d"
  case $aar in "$t"/aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # Debian's framework-res.apk (API 29) has no android:lStar; a local attr keeps R's field of that name.
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's/"android:lStar"/"android_lStar" format="float"/' "$d/res/values/values.xml"
  aapt2 compile --dir "$d/res" -o "$a/res/$n.zip"
  libs+=(-R "$a/res/$n.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o "$a/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R "$a/app.zip" --java "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/resources.apk"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$t/resources.apk" \
  android_custom_package=com.evdaria.muestracliente > "$t/test-classes/com/android/tools/test_config.properties"
