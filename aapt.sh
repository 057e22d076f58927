#!/bin/bash
# Unzips the support libraries' classes onto the class path and makes R and the resource package.
set -e
t=target
mkdir -p src/main/assets
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
done
for d in $t/aar/*/; do
  n=$(basename $d)
  [ -f $d/classes.jar ] || continue
  if [ "$n" = androidx.test.monitor ]; then dest=$t/test-classes; else dest=$t/classes; fi
  mkdir -p $dest; unzip -qo $d/classes.jar -d $dest
done
res=(); pk=()
for d in $t/aar/*/; do
  [ -d $d/res ] && [ "$(ls -A $d/res)" ] || continue
  res+=(-S $d/res)
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $(IFS=:; echo "${pk[*]}")
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=src/main/AndroidManifest.xml
android_merged_assets=src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.cyvodor.btsidol
P
