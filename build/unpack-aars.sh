#!/usr/bin/env bash
# Unpacks each AAR that libs/pom.xml copied (repository layout) into target/aars/GROUP_ARTIFACT,
# and gathers their classes into target/classes (test-only ones, androidx.test, into target/test-classes).
set -euo pipefail
target=$1
cd "$target/aar-files"
find . -name '*.aar' | sort | while read -r aar; do
    version_dir=$(dirname "$aar")
    artifact=$(basename "$(dirname "$version_dir")")
    group=$(dirname "$(dirname "$version_dir")" | sed 's|^\./||; s|/|.|g')
    out="$target/aars/${group}_${artifact}"
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    classes="$target/classes"
    case "$group" in androidx.test) classes="$target/test-classes" ;; esac
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
done
