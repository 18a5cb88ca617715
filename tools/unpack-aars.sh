#!/bin/bash
# Unpack every *.aar in <aar-files-dir> into <unpack-dir>/<name>/ (Maven's dependency plugin has no 'aar' unarchiver).
# Usage: unpack-aars.sh <aar-files-dir> <unpack-dir>
set -euo pipefail
src=$1; dst=$2
mkdir -p "$dst"
shopt -s nullglob
for f in "$src"/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf "$dst/$n"; mkdir -p "$dst/$n"
  (cd "$dst/$n" && jar xf "$f")
done
