#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpacks each AAR that maven-dependency-plugin copied,
# puts its classes (classes.jar, libs/*.jar) with the compiled classes, then runs Debian's aapt over
# the app's resources and every AAR's: R for ru.pridelor and each library package, and the
# resource apk Robolectric reads.  Usage: build/android.sh <target dir>
set -euo pipefail
target=$1
unpack() { # <dir of .aar files> <where its classes go>
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    d="$target/aars/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
      done
    fi
  done
}
unpack "$target/aar-files/main" "$target/classes"
unpack "$target/aar-files/test" "$target/test-classes"
res=(); pkgs=()
for f in "$target"/aar-files/main/*.aar; do
  d="$target/aars/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$target/resources.ap_"
# The first commit keeps its own ru.pridelor.Manifest; aapt's copy of it would be a duplicate.
rm -f "$target/generated-sources/r/ru/pridelor/Manifest.java"
