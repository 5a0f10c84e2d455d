#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this app, for a Maven build: unpacks the AARs onto
# the class paths, links the resources with Debian's aapt into the resource apk that Robolectric
# reads (R classes for the libraries come from --extra-packages), and turns the AIDL into Java.
# Arguments: Capacitor's src/main, Maven's target folder, the generated sources folder.
set -euo pipefail
capacitor=$1 target=$2 gen=$3
root=$(cd "$(dirname "$0")" && pwd)
work=$target/android
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work/aar" "$work/res" "$work/assets" "$work/aidl/android/os" "$target/classes" "$target/test-classes"

packages=com.getcapacitor.android
resources=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  case "$aar" in */aar/test/*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -s "$dir/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
  if [ -d "$dir/res" ]; then
    # aapt links against API 29's framework: newer attributes are renamed or dropped, and the
    # <id/> shorthand is written out in full.
    cp -r "$dir/res" "$work/res/$name"
    find "$work/res/$name" -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$work/res/$name")
  fi
done

cp -r "$root"/src/main/assets/. "$capacitor"/assets/. "$work/assets/"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" -S "$capacitor/res" "${resources[@]}" \
  -A "$work/assets" -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.ap_"

echo 'package android.os; parcelable Bundle;' > "$work/aidl/android/os/Bundle.aidl"
find "$root/src/main/aidl" -name '*.aidl' -exec aidl --lang=java -I"$work/aidl" -I"$root/src/main/aidl" -o "$gen" {} \;
