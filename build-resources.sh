#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes on the class paths, and compiles the resources with Debian's aapt.
set -euo pipefail
T=target; X=$T/aar/x; FW=/usr/share/android-framework-res/framework-res.apk
res=""; pkgs=""
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$kind/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$kind/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $kind = main ] || continue
    # aapt1 takes ids only as <item type="id">.
    [ -d "$d/res" ] && res="$res -S $d/res" && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.fragment.R stays hand-written in src/main/java.
    [ -s "$d/R.txt" ] && [ "$package" != androidx.fragment ] && pkgs="$pkgs:$package"
  done
  rm -rf $out/META-INF
done

# framework-res.apk (API 29) lacks two attrs that the app and androidx read: a tiny "android"
# package declares them at their real ids.
S=$T/aapt/android; mkdir -p $S/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $S/AndroidManifest.xml
cat > $S/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M $S/AndroidManifest.xml -S $S/res -I $FW -F $S/android.apk 2>/dev/null

rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $S/android.apk \
  -S src/main/res $res -F $T/resources.ap_ -J $T/generated-sources/aapt --extra-packages "${pkgs#:}" > $S/log 2>&1
then cat $S/log; exit 1; fi
# The app's own R.java is hand-written, with the ids that res/values/public.xml pins.
rm $T/generated-sources/aapt/com/example/carepayparoll/R.java

# Robolectric finds the compiled resources through this file.
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.carepayparoll\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
