#!/usr/bin/env bash
# Unpacks the AARs' classes and links all resources with aapt: R.java for the app and each library, and the resource apk Robolectric reads.
# Usage: aapt.sh [BUILD_DIR] (default target)
set -euo pipefail
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd); mkdir -p $T/classes $T/generated-sources/r $T/test-classes
res=(-S src/main/res); pk=()
for a in $T/aar/*.aar; do d=${a%.aar}; mkdir -p "$d"; (cd "$d" && unzip -qo "$a"); done
for d in $T/aar/*/; do d=${d%/};
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] || continue   # unzip's 11: a jar without META-INF
    (cd $T/classes && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null) || [ $? -eq 11 ]; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $T/resources.ap_
# the app keeps its own Manifest.java in src/
rm -f $T/generated-sources/r/com/seltalia/patientreach/Manifest.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.seltalia.patientreach
P
