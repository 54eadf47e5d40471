#!/bin/sh
# Explode every AAR that maven-dependency-plugin copied to target/aar/{main,test}:
#  - classes.jar + libs/*.jar -> unpacked into target/classes (main) or target/test-classes (test)
#  - res/ -> target/aar/res/<name>/ and the AAR's package name -> target/aar/packages.txt (for aapt)
set -e
T="$1"
# AARs whose res/ aapt (v1) cannot compile (aapt2-only syntax such as <macro>): only their classes are used.
SKIP="material-[0-9].*${AAR_RES_SKIP:+|$AAR_RES_SKIP}"
rm -rf "$T/aar/rtxt"; mkdir -p "$T/aar/tmp" "$T/aar/res" "$T/aar/rtxt"
: > "$T/aar/packages.txt"
explode() { # $1 = dir with *.aar, $2 = class output dir, $3 = keep res (1/0)
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar)
    rm -rf "$T/aar/tmp"; mkdir -p "$T/aar/tmp"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$T/aar/tmp" 2>/dev/null || true
    for j in "$T/aar/tmp/classes.jar" "$T/aar/tmp"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2" 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ "$3" = 1 ] && echo "$n" | grep -Eq "^($SKIP)$"; then
      # its resources stay out: keep its R.txt so that aapt.sh can still give the library its R class
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/tmp/AndroidManifest.xml" | head -1)
      unzip -qo -p "$aar" R.txt > "$T/aar/rtxt/$pkg.txt" 2>/dev/null || rm -f "$T/aar/rtxt/$pkg.txt"
    elif [ "$3" = 1 ] && [ -d "$T/aar/tmp/res" ] && [ -n "$(ls -A "$T/aar/tmp/res")" ]; then
      rm -rf "$T/aar/res/$n"; mv "$T/aar/tmp/res" "$T/aar/res/$n"
      # Debian's framework-res.apk is API 29: drop attrs it lacks (android:lStar is API 31)
      grep -rl 'android:lStar' "$T/aar/res/$n" | xargs -r sed -i '/android:lStar/d'
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      grep -rl '<id name=' "$T/aar/res/$n" | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/tmp/AndroidManifest.xml" | head -1 >> "$T/aar/packages.txt"
    fi
  done
}
explode "$T/aar/main" "$T/classes" 1
explode "$T/aar/test" "$T/test-classes" 0
