#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the support library's AARs, makes R with
# Debian's aapt from src/main/res and the AARs' resources, and writes the resource package
# that Robolectric loads, with the manifest whose receivers it registers
# (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -q -o "$aar")
  # androidx.test comes with Robolectric: its classes belong to the tests alone (surefire adds them).
  case $name in androidx.test*) out=$target/test-aar-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
  case $name in
    com.android.support.appcompat-v7-*|com.android.support.support-compat-*|com.android.support.coordinatorlayout-*)
      res_args+=(-S "$dir/res") ;;
  esac
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=au.com.lorsaro.droidset
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
