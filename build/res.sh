#!/usr/bin/env bash
# Build step run by Maven (generate-sources):
#  - copies src/main/java to target/src, less the files listed in build/excluded.txt;
#  - unpacks the AARs Maven copied to target/aars, puts their classes into target/classes
#    (on the compile and test class paths) and makes Debian's aapt write R.java and the resource package;
#  - writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/src $T/gen $T/aar
mkdir -p $T/src $T/gen $T/aar $T/classes $T/test-classes/com/android/tools
cp -r src/main/java/. $T/src/
grep -v '^\s*\(#\|$\)' build/excluded.txt | while read -r f; do rm -f "$T/src/$f"; done

pkgs=(); res=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt 10 does not know <id name="x"/> in values files.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.zoushitu
PROPS
