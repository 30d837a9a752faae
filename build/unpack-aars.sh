#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class paths: main ones into target/classes,
# test-only ones into target/aar-test-classes (added by surefire).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aar-test-classes
for aar in target/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  out=target/aar-test-classes
  [ -e "target/aar/main/$(basename "$aar")" ] && out=target/classes
  tmp=$(mktemp -d target/aarXXXX)
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out"
  rm -rf "$tmp"
done
rm -rf target/classes/META-INF/MANIFEST.MF target/aar-test-classes/META-INF
