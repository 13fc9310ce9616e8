#!/usr/bin/env bash
# Takes the AARs that Maven copied to target/aar: their classes go on the class path, their res/ into
# Debian's aapt with the project's own resources, which writes the R classes and the resource package
# that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=(com.lorvino.common com.lorvino.mqtt com.lorvino.ajax com.lorvino.twca com.lorvino.control)
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-aar-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -o -q "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -o -q "$jar" -d "$out"
    done
    if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt 1 reads no <id name="x"/> in values
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorvino.local
EOT

# Stand-in for the native library "namingmenbers" (TWCANamingMembers.getM2, the certificate
# database passphrase): built with gcc against the JNI headers of the JDK that holds javac.
# Tests load it from target/native (java.library.path).
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -Wall -I "$jdk/include" -I "$jdk/include/$(uname -s | tr '[:upper:]' '[:lower:]')" \
  -o "$t/native/libnamingmenbers.so" stubs/jni/namingmenbers.c
