#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their jars on the class path
# (target/classes; test-only AARs in target/test-classes), links their res/ with src/main/res
# in one aapt2 run that writes R for the app and for every library package and packs their
# assets with the app's, and tells
# Robolectric where the resource APK, the manifest and the assets lie.
set -euo pipefail
base="$1"; out="$base/target"; flat="$out/aapt2"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/aars" "$out/aars-test" "$flat"
unpack() { # aar, class folder
  local dir="${1%.aar}"
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    # Debian's aapt2 is Android 10's: it knows neither resource variants for Android 11 and
    # later, nor macros (expanded here), nor android:lStar (put back into R below).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -r {} +
      python3 "$base/tools/aapt-compat.py" res "$dir/res"
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
    if [ -f "$jar" ]; then (cd "$2" && unzip -qo "$jar" -x 'META-INF/*' >/dev/null 2>&1 || true; unzip -qo "$jar" 'META-INF/*.kotlin_module' >/dev/null 2>&1 || true); fi
  done
}
# A change of library versions starts the class folders afresh, so that no old class stays.
ls "$out"/aars/*.aar "$out"/aars-test/*.aar > "$out/aars.list.new"
if ! cmp -s "$out/aars.list.new" "$out/aars.list"; then rm -rf "$out/classes" "$out/test-classes"; mkdir -p "$out/classes" "$out/test-classes/com/android/tools"; fi
mv "$out/aars.list.new" "$out/aars.list"
res=(); assets=(); packages=(org.readium.r2.testapp)
for aar in "$out"/aars/*.aar; do
  unpack "$aar" "$out/classes"
  dir="${aar%.aar}"; name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    [ -f "$flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    res+=(-R "$flat/$name.zip")
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$out"/aars-test/*.aar; do
  [ -f "$out/aars/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
rm -f "$flat/app.zip"; aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets" "${assets[@]}")
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${res[@]}" -R "$flat/app.zip" "${assets[@]}" --java "$out/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
python3 "$base/tools/aapt-compat.py" r "$out/generated-sources/r"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.nortazo.orange
PROPS
