#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links the app's and the libraries' resources with Debian's
# aapt into R classes and the resource apk that Robolectric loads, and writes the test config.
# Usage: android-resources.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
app_package=com.telderix.mobile.hke
aars=$target/aars
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/test-aar-classes"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-config/com/android/tools"

packages=()
res_dirs=()
material=() preference=() appcompat=()
for aar in $(find "$aars" -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  case "$aar" in */androidx/test/*) out=$target/test-aar-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ "$out" = "$target/test-aar-classes" ]; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not read some newer syntax of library resources
    rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]-*
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="\(android:[A-Za-z]*\)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr format="[^"]*" name="\(android:[A-Za-z]*\)"#<attr name="\1"#g'
    find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#="@id/#="@+id/#g'
    case "$name" in
      material-*) material=(-S "$dir/res") ;;
      preference-*) preference=(-S "$dir/res") ;;
      appcompat-[0-9]*) appcompat=(-S "$dir/res") ;;
      *) res_dirs+=(-S "$dir/res") ;;
    esac
  fi
done
# material before preference before appcompat, then the rest
ordered=("${material[@]}" "${preference[@]}" "${appcompat[@]}")

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${ordered[@]}" "${res_dirs[@]}" "${assets[@]}" \
  -J "$gen" -F "$target/resources.ap_"

# The app's R classes are left open so that each library's R can extend them.
app_r=$gen/${app_package//.//}/R.java
sed -i 's/public static final class/public static class/' "$app_r"
kinds=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  if [ "$pkg" = "$app_package" ]; then continue; fi
  dir=$gen/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $app_package.R.$k {}"; done
    echo "}"
  } > "$dir/R.java"
done

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
