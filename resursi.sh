#!/bin/bash
# Raspakuje AAR biblioteke (klase na class path) i aapt-om pravi R klase i paket resursa koji čita Robolectric.
set -e
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=() paketi=()
for a in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  k=$t/classes; [[ $a == $t/aar/test/* ]] && k=$t/test-classes
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $k -x 'META-INF/*'
  if [ -d $d/res ]; then
    # aapt v1 ne poznaje <id name=.../> u values.xml biblioteka; <item type="id"> znači isto
    find $d/res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S $d/res)
  fi
  paketi+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resursi.apk --extra-packages $(IFS=:; echo "${paketi[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resursi.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
