#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs that the pom lists onto the
# class path, links the app's and the libraries' resources with aapt into target/resources.ap_,
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aapt $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=()
packages=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  if [ -e "$T/aars/main/$name.aar" ]; then out=$T/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no API 31+ attributes, nor aapt2's <id name="x"/>.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i -e 's/android:lStar="[^"]*"//g' -e 's/<attr name="android:lStar"[^>]*\/>//g'
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item name="\1" type="id"\/>/g'
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
# aapt 1 rejects manifest attributes newer than API 29; Robolectric reads the real manifest.
sed -E 's/android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aapt/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$FRAMEWORK" -J $T/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
# The app's R is src/main/java/com/soltavex/assistant/R.java; public.xml pins its ids.
rm $T/generated-sources/aapt/com/soltavex/assistant/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.soltavex.assistant
PROPS
