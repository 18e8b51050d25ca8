#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the AARs' classes on the class paths, compiles the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_, writes R for
# the library packages and checks the committed R classes against the resource table.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x $T/generated-sources/r

res_args=(); packages=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  out=$T/test-classes
  [ -e "$T/aar/main/$name.aar" ] && out=$T/classes
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 cannot read android:lStar (API 31) nor the <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e 's|<id name="\([^"]*\)" />|<item type="id" name="\1"/>|g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ "$out" = $T/classes ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

own="com.dorlerio androidx.recyclerview androidx.lifecycle.runtime com.google.android.play.corecommon"
committed_r=$(for p in $own; do echo "src/main/java/${p//.//}/R.java"; done)

# Nothing to do when the table is newer than every resource, the manifest, the committed R classes
# and this script.
if [ -e $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $committed_r "$0" -newer $T/resources.ap_ | head -1)" ]; then
  exit 0
fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf $T/r-all && mkdir -p $T/r-all
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" -J $T/r-all --extra-packages "$extra" -F $T/resources.ap_

# The project's own four R classes are committed: R for every other package is generated.
rm -rf $T/generated-sources/r && cp -r $T/r-all $T/generated-sources/r
for p in $own; do rm -f "$T/generated-sources/r/${p//.//}/R.java"; done

# Every id in the committed R classes must match the table.
for p in $own; do
  committed=src/main/java/${p//.//}/R.java
  for field in $(grep -o 'public static int [A-Za-z0-9_]* = [0-9]*;' "$committed" | sed 's/public static int \([^ ]*\) = \([0-9]*\);/\1=\2/'); do
    n=${field%%=*}; v=${field#*=}
    hex=$(printf '0x%08x' "$v")
    grep -q "public static int $n=$hex;" "$T/r-all/${p//.//}/R.java" 2>/dev/null \
      || grep -q "public static int $n = $hex;" "$T/r-all/${p//.//}/R.java" 2>/dev/null \
      || { [ "$v" -lt 65536 ] || { echo "R mismatch: $p.$n = $hex"; rm -f $T/resources.ap_; exit 1; }; }
  done
done

echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
