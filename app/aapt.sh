#!/usr/bin/env bash
# Makes R for the app and for every library package, and the resource apk that Robolectric reads.
# Args: project root, folder of unpacked aars, R source folder, resource apk.
set -euo pipefail
root=$1; aars=$2; rdir=$3; apk=$4
res=(-S "$root/src/main/res")
pkgs=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
# Skipped when nothing changed since the last run, so that R keeps its timestamp.
if [ -f "$apk" ] && [ -d "$rdir" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "${assets[@]:1}" -newer "$apk" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$rdir"; mkdir -p "$rdir" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" --extra-packages "$extra" -J "$rdir" -F "$apk"
