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
# AARs whose resources aapt can't compile (explode-aars.sh) still get the R class their code loads, from
# their R.txt. Its ids are 0 (no resource here), so a lookup fails the way it does when the resource is
# missing, e.g. Material's theme check refuses the app's theme and Snackbar callers fall back to a toast.
for r in "$T"/aar/rtxt/*.txt; do
  [ -f "$r" ] || continue
  pkg=$(basename "$r" .txt); dir="$T/generated-sources/aapt/$(echo "$pkg" | tr . /)"
  mkdir -p "$dir"
  sort -s -k2,2 "$r" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\n\npublic final class R {" }
    $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
    $1 == "int" { print "        public static int " $3 " = " $4 ";" }
    $1 == "int[]" { v = ""; for (i = 5; i < NF; i++) v = v $i " "; print "        public static int[] " $3 " = { " v "};" }
    END { if (type != "") print "    }"; print "}" }' > "$dir/R.java"
done
