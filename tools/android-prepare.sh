#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and runs aapt.
#   $1 dir of *.aar files (from dependency:copy-dependencies, includeTypes=aar)
#   $2 dir to unpack each AAR into (one sub-dir per AAR)
#   $3 class output dir (target/classes): classes.jar + libs/*.jar are expanded here
#   $4 app AndroidManifest.xml    $5 app res dir
#   $6 framework-res.apk (-I)     $7 R.java output dir    $8 resources apk (-F)
set -euo pipefail
AAR_FILES=$(realpath "$1") AAR_DIR=$(realpath -m "$2") CLASSES=$(realpath -m "$3") MANIFEST=$4 APP_RES=$5 FRAMEWORK=$6 R_OUT=$7 RES_APK=$8

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

unzip_to() { # zip dest: extract everything but META-INF/ (unzip if present, else the JDK's jar)
  local zip=$1 dest=$2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    if unzip -Z1 "$zip" | grep -q '^META-INF/'; then unzip -q -o "$zip" -x 'META-INF/*' -d "$dest"
    else unzip -q -o "$zip" -d "$dest"; fi
  else
    local tmp; tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$zip") && rm -rf "$tmp/META-INF" && cp -a "$tmp/." "$dest/"; rm -rf "$tmp"
  fi
}

mkdir -p "$AAR_DIR" "$CLASSES"
shopt -s nullglob
for aar in "$AAR_FILES"/*.aar; do
  name=$(basename "$aar" .aar); dest="$AAR_DIR/$name"
  if [ ! -f "$dest/.unpacked" ] || [ "$aar" -nt "$dest/.unpacked" ]; then
    rm -rf "$dest"; unzip_to "$aar" "$dest"
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      [ -f "$jar" ] && unzip_to "$jar" "$CLASSES"
    done
    touch "$dest/.unpacked"
  fi
done

# -S: app first, then libraries, consumers before their dependencies
# (a library's R.txt lists its own and all transitive resources, so sort by its size).
S_ARGS=(-S "$APP_RES")
for d in $(for d in "$AAR_DIR"/*/; do
             [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && echo "$(wc -l < "$d/R.txt") $d"
           done | sort -k1,1rn -k2 | awk '{print $2}'); do
  S_ARGS+=(-S "${d%/}/res")
done
# R classes for every library package that has resources (non-empty R.txt)
PKGS=$(for d in "$AAR_DIR"/*/; do
         [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1
       done | sort -u | paste -sd: -)

rm -rf "$R_OUT" "$RES_APK"; mkdir -p "$R_OUT" "$(dirname "$RES_APK")"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$R_OUT" ${PKGS:+--extra-packages "$PKGS"} \
  -F "$RES_APK"
