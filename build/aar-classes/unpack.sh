#!/bin/bash
# Runs in generate-sources, after copy-dependencies has put every dependency into target/deps:
# each AAR's classes.jar (and libs/*.jar) and each plain jar is unpacked into target/classes, which
# the jar plugin then packs; the AARs themselves are kept in target/aar for the app's resources.
set -euo pipefail
T=target; mkdir -p $T/classes $T/aar
for f in $T/deps/*; do
  case "$f" in
    */material-calendarview-*.aar) cp "$f" $T/aar/ ;;  # res only: its classes come relocated onto androidx from build/material-calendarview-androidx
    *.aar) cp "$f" $T/aar/
           d=$(mktemp -d); unzip -qo "$f" classes.jar 'libs/*' -d "$d" 2>/dev/null || true
           for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d $T/classes; done
           rm -rf "$d" ;;
    */kotlin-stdlib*) ;;  # the app brings its own Kotlin runtime
    *.jar) unzip -qo "$f" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d $T/classes ;;
  esac
done
