#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and has Debian's aapt compile the
# resources into R (app and library packages) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
res=() pkgs=()
for aar in $t/aar/*.aar; do
   name=$(basename "$aar" .aar)
   dir=$t/aar-res/$name
   rm -rf "$dir"; mkdir -p "$dir"
   unzip -qo "$aar" -d "$dir"
   out=$t/classes
   [[ $name == androidx.test.* ]] && out=$t/test-classes
   [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
   if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
   fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
   -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
   -I /usr/share/android-framework-res/framework-res.apk \
   -J $t/generated-sources/r -F $t/resources.ap_
