#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class paths, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into the libraries' R classes and one resource APK for Robolectric.
set -euo pipefail
t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*/*.aar; do
  d=${a%.aar} out=$t/classes
  [[ $a == */test/* ]] && out=$t/test-classes
  rm -rf $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  [ -d $d/res ] || continue
  # aapt 1 does not know the short <id name="x"/> form.
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res) pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# androidx core names android:lStar (API 31), which Debian's framework (API 29) lacks.
mkdir -p $t/lstar/res/values $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay -m -J $t/generated-sources/r --extra-packages $pkgs \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets -I $fw -I $t/lstar.apk -F $t/resources.ap_ 2>&1 | { grep -v "^ResourceType W" || true; }
rm $t/generated-sources/r/com/seldevel/app/R.java  # the app's own R.java stays
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.seldevel.app
END
