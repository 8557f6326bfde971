#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aar
# (their classes onto the class paths), links the app's resources with theirs through aapt2,
# writes the R classes of the libraries, and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar/x" "$t/aar/res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

links=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x=$t/aar/x/$name
    if [ ! -d "$x" ]; then
      unzip -qo "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
    fi
    if [ $scope = main ] && [ -d "$x/res" ]; then
      [ -f "$t/aar/res/$name.zip" ] || aapt2 compile --dir "$x/res" -o "$t/aar/res/$name.zip"
      links+=(-R "$t/aar/res/$name.zip")
    fi
  done
done

aapt2 compile --dir src/main/res -o "$t/aar/res/app.zip"
packages=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget
packages+=:androidx.coordinatorlayout:androidx.core:androidx.core.ktx:androidx.fragment:androidx.lifecycle.runtime
packages+=:androidx.lifecycle.viewmodel:com.google.android.material:androidx.recyclerview:androidx.savedstate
packages+=:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2:com.google.zxing.client.android
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R "$t/aar/res/app.zip" --java "$t/generated-sources/r" --non-final-ids \
  --extra-packages "$packages" -o "$t/resources.ap_"
# The app's own R.java is the hand-written one in src/main/java.
rm -f "$t/generated-sources/r/ke/co/lumentech/workfolio/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ke.co.lumentech.workfolio
PROPS
