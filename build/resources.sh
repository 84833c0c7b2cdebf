#!/usr/bin/env bash
# Makes R (for the app and each library package with resources) and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/flat $T/generated-sources/r $T/res
mkdir -p $T/flat $T/generated-sources/r $T/res/com/android/tools
flats=() packages=()
for aar in $T/aar/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$T/flat/$name.zip"
    flats+=(-R "$T/flat/$name.zip")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "$extra:butterknife:com.facebook:ru.alneria.sdk" \
  "${flats[@]}" -R $T/flat/app.zip -o $T/res/resources.apk
cat > $T/res/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/res/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.zenrenix.taxophone
PROPS
