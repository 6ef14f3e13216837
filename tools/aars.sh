#!/usr/bin/env bash
# Puts the androidx AARs that Maven resolved (target/aars.txt, from dependency:list) on the classpath
# and compiles their resources with the app's into target/resources.ap_ for Robolectric.
set -euo pipefail
t=target
rm -rf $t/aars $t/generated-sources/aapt
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=(-S src/main/res)
pkgs=()
while read -r line; do
  scope=$(cut -d: -f5 <<<"$line")
  aar=$(cut -d: -f6 <<<"$line" | sed 's/ .*//')
  dir=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> and format= on a redeclared android: attr
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"#<item type="id" name="\1"#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res+=(-S "$dir/res")
  fi
done < <(grep ':aar:' $t/aars.txt)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
# the checked-in R.java is the app's R
rm -f $t/generated-sources/aapt/ru/brivoria/vtqrcodedisplay/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.brivoria.vtqrcodedisplay
PROPS
