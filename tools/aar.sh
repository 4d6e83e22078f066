#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs Maven copied to target/aars, jetifies the two built
# on the old support library, merges their classes into target/aar-classes, and makes R and resources.ap_ with aapt.
set -euo pipefail
jetifier_cp="$1"
t=${2:-target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r $t/test-classes/com/android/tools
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar)
  [ -d $t/aar/$n ] && continue
  case $n in caldroid-*|library-0.4.3) java -cp "$jetifier_cp" tools/Jetify.java "$f" $t/aars/$n.jetified && f=$t/aars/$n.jetified ;; esac
  unzip -q -o "$f" -d $t/aar/$n
  for j in $t/aar/$n/classes.jar $t/aar/$n/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $t/aar-classes -x 'META-INF/*'
  done
done
res=() pkgs=()
for d in $t/aar/*/; do
  case $d in */support-*) continue ;; esac   # old support library: classes only, for material-calendarview
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")   # androidx.cardview.R is in src/main/java
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $fw -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_custom_package=info.done.nios4
P
