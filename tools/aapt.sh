#!/bin/sh
# Generate R.java (app, app.scan and the AAR library packages) and the binary resource table target/resources.ap_
set -e
B="$1"; T="$2"; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/generated-sources/aapt"
LIBRES=""; for d in "$T"/aar/res/*; do [ -d "$d" ] && LIBRES="$LIBRES -S $d"; done
ASSETS=""; [ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
EXTRA=$( (echo app.scan; grep -v '^$' "$T/aar/packages.txt" 2>/dev/null) | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -0 ogg \
  --extra-packages $EXTRA \
  -J "$T/generated-sources/aapt" \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $LIBRES \
  ${ASSETS} \
  -I "$FW" \
  -F "$T/resources.ap_"
