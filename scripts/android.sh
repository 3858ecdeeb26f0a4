#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by the pom before compiling: unpacks the AARs that
# copy-dependencies left in target/aar, puts their classes on the class paths, compiles the app's
# and the libraries' resources with aapt into target/resources.ap_ and the libraries' R classes,
# tells Robolectric where they are, and makes the key store of stubs/SiteStub.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r $T/resources.ap_; mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in $T/aar/$kind/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    [ -d "$d" ] && continue  # a main AAR that the test scope lists again
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # aapt 1 takes no <id name="x"/> shorthand
    grep -rlE '<id name="[^"]*"\s*/>' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# android:lStar (API 31), which androidx.core uses and framework-res 29 lacks, at its real id
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/v.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $L/lstar.apk -I $FW \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v 'ResourceType' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }
rm $T/generated-sources/r/info/zennerix/app/R.java  # the checked-in R.java keeps its ids
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=info.zennerix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
[ -f $T/stub.p12 ] || keytool -genkeypair -keystore $T/stub.p12 -storetype PKCS12 -storepass zennerix \
  -alias site -keyalg RSA -validity 3650 -dname CN=site.example \
  -ext SAN=dns:site.example,dns:steps-api.example,dns:updates.example 2>/dev/null
