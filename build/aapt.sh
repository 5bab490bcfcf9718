#!/usr/bin/env bash
# Compiles the app's Android resources with Debian's aapt (package aapt, 1:10.x)
# against Debian's framework-res.apk (package android-framework-res, API 29).
#
# Input : src/main/res + every AAR that maven-dependency-plugin unpacked into
#         target/aar/<artifactId>/ (res/, classes.jar, R.txt, AndroidManifest.xml)
# Output: target/generated-sources/aapt/**/R.java  (app package + every AAR package with resources)
#         target/app-res.ap_                        (binary resources apk read by Robolectric)
#         target/classes/...                         (classes of every AAR: Maven leaves AARs off the class path)
#         target/test-classes/com/android/tools/test_config.properties
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build directory}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AARS=$OUT/aar
GEN=$OUT/generated-sources/aapt
MANIFEST=$BASE/src/main/AndroidManifest.xml
LINKED_MANIFEST=$OUT/api29/AndroidManifest.xml
APK=$OUT/app-res.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$GEN"
mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# unzip each AAR that maven-dependency-plugin copied to target/aar/<groupId>.<artifactId>.aar
for aar in "$AARS"/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt 1 can't read two things newer AARs (built by aapt2) contain:
    #   <id name="x"/>                      -> <item type="id" name="x"/>
    #   <attr format="float" name="android:alpha"/> (re-declaring a framework attr) -> drop the format
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      #   forward references @id/x before the @+id/x that declares it (aapt2 allows them) -> @+id/x
      find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
done

res_args=(-S "$BASE/src/main/res")   # leftmost -S wins in aapt 1
pkgs=()
for dir in "$AARS"/*/; do
  dir=${dir%/}
  # 1. AAR classes -> target/classes (on the compile and test class path)
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$OUT/classes"
  fi
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$OUT/classes"; done
  # 2. AAR resources -> one more -S, and an R class for its package
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr -d '\n' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# aapt 1 links against API 29, which lacks foregroundServiceType="specialUse": link a copy without it
mkdir -p "$OUT/api29"
sed -e 's#android:foregroundServiceType="[^"]*"##' "$MANIFEST" > "$LINKED_MANIFEST"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$LINKED_MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  -F "$APK"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=com.example.myapplication
EOF
