#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin has copied the AARs of
# the app's own dependency tree into target/aar/.
#  0. the compile set: src/main/java and stubs/java, less the files named in build/not-compiling.txt,
#     copied to target/compile-src (kotlinc and javac read it)
#  1. the AARs of build/aar-classes (whose classes that module packs into a jar on the class path) give
#     their resources; AARs of the app's own tree (Robolectric's androidx.test) give their classes to
#     target/classes
#  2. aapt: R.java for the app + every AAR package (constant ids: the code switches on R.id), and target/resources.ap_
#  3. com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
shopt -s nullglob
T=target; FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf $T/compile-src; mkdir -p $T/compile-src $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for src in src/main/java stubs/java; do
  [ -d $src ] && cp -r $src/. $T/compile-src/
done
sed -e '/^#/d' -e '/^$/d' -e 's#^src/main/java/##' -e 's#^stubs/java/##' build/not-compiling.txt | (cd $T/compile-src && xargs -r -d '\n' rm -f)
S=(); P=()
for aar in build/aar-classes/target/aar/*.aar $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [[ $aar == $T/* ]]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
  fi
  # Debian's aapt v1 + API 29 framework-res reject some aapt2-era AAR res: drop API 30+ folders, and
  # rewrite <id name=..> shorthand, format= on android: attrs in styleables, forward @id/ refs,
  # percent <dimen>s, and android:lStar (kept as a local attr)
  rm -rf "$d"/res/*-v3[0-9]*
  [ -d "$d"/res ] && find "$d"/res -name '*.xml' -exec sed -i -E -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#="@id/#="@+id/#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  [ -d "$d"/res ] && S+=(-S "$d"/res)
  P+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
# library packages whose R the code imports but whose res is not an AAR here
P+=(com.akexorcist.googledirection com.ipay.iPaycheckout com.talneto.pgw_sdk_android com.freshchat.consumer.sdk)
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" "${A[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=global.ibuild
PROPS
