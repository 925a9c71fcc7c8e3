#!/bin/bash
# Build step, run by Maven before compiling: unpacks the AARs that copy-dependencies put in target/aars,
# fixes their resources for Debian's aapt, makes R.java and target/resources.ap_ with it, and tells
# Robolectric where the manifest and the resource package are.
set -e
t=$PWD/target
res=() pkgs=bot.host.tg
for aar in $t/aars/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $t/classes -x 'META-INF/*'; done
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then
    res+=(-S $d/res)
    find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=bot.host.tg\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ >$t/test-classes/com/android/tools/test_config.properties
