#!/bin/bash
# Generate R.java (app package + support-library packages) and a resource apk with Debian's aapt.
# Usage: aapt-package.sh <basedir> <unpacked-aars-dir> <R.java-out-dir> <resource-apk-out>
set -euo pipefail
basedir=$1; aars=$2; gen=$3; apk=$4
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

# App resources first (highest priority), then every unpacked AAR that ships resources,
# as overlays; each such AAR's package gets its own R class (--extra-packages).
res_args=(-S "$basedir/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra_args=()
[ ${#pkgs[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")

mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${res_args[@]}" "${asset_args[@]}" \
  "${extra_args[@]}" \
  -J "$gen" \
  -F "$apk"
