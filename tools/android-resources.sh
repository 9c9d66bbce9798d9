#!/usr/bin/env bash
# Unpacks the support-library AARs, makes R with Debian's aapt and tells Robolectric where the
# manifest, resources and assets are. Run by Maven (antrun) in generate-sources.
# Usage: tools/android-resources.sh <target dir> <generated R dir>
set -euo pipefail
target=$(realpath "$1"); rdir=$2; root=$(pwd)
work=$target/aar; mkdir -p "$work" "$target/classes" "$target/test-classes" "$rdir"
res_args=(); packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  dest=$target/classes
  case "$name" in androidx.test.*) dest=$target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -0 mp3 -0 ogg -0 wav -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools; mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.jalmelin.kumpulansholawatterbaru
EOF
