#!/bin/bash
# Unpacks the resolved AARs (their classes into target/classes, androidx.test's into
# target/test-classes) and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
target="$1"
base="$(dirname "$target")"
repo_of() { sed -E 's#.*/repository/##' <<<"$1"; }
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  dir="$target/aar/$(dirname "$(repo_of "$aar")")"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  case "$aar" in
    */androidx/test/*) classes="$target/test-classes" ;;
    *) classes="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  case "$aar" in */androidx/test/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(tr ':' '\n' < "$target/aars.txt")
extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
