#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every
# AAR (transitive too) to target/aar-files/ (compile+runtime) and target/test-aar-files/ (test).
# Does what AGP would do, with Debian's aapt:
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (resp. test-classes)
#  2. links app res + all library res into target/resources.ap_ (+assets) and writes
#     R.java for the app package and for every library package (--extra-packages).
set -euo pipefail
BASE=${1:-.}
T=${2:-$BASE/target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aars" "$T/test-aars"; mkdir -p "$GEN" "$T/classes" "$T/test-classes"

# maven-dependency-plugin has no 'aar' unarchiver: it copies the .aar files, we unzip them
for kind in aars test-aars; do
  for f in "$T/${kind%s}-files"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$T/$kind/$n"; unzip -qo "$f" -d "$T/$kind/$n"
  done
done

# aapt (v1) cannot read two things newer AARs contain; rewrite them to equivalent forms:
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> (inside declare-styleable) -> <attr name="android:alpha"/>
for v in "$T"/aars/*/res/values*/*.xml; do
  [ -f "$v" ] || continue
  sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
    "$v"
done
#  forward references: aapt2 accepts "@id/x" before the "@+id/x" that creates it, aapt does not
for v in "$T"/aars/*/res/*/*.xml; do
  case "$v" in */values*) continue;; esac
  sed -i 's#"@id/#"@+id/#g' "$v"
done

unpack_classes() { # $1 = aar dir, $2 = destination classes dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

# Resource priority: aapt keeps the FIRST definition (left to right), so the app goes
# first, then libraries from "high level" to "low level" (like AGP's merge order).
order() {
  ls -d "$T"/aars/*/ | awk '
    /\/material-/ {print 1, $0; next}
    /\/appcompat-[0-9]/ {print 2, $0; next}
    /\/appcompat-resources-/ {print 3, $0; next}
    /\/core-[0-9]/ {print 9, $0; next}
    {print 5, $0}' | sort -k1,1n -k2 | cut -d" " -f2-
}

S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in $(order); do
  d=${d%/}
  unpack_classes "$d" "$T/classes"
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
if [ -d "$T/test-aars" ]; then
  for d in "$T"/test-aars/*/; do unpack_classes "${d%/}" "$T/test-classes"; done
fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

A_ARGS=()
[ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")

echo "aapt package -f -m --auto-add-overlay -M ... -I $FRAMEWORK ${S_ARGS[*]} ${A_ARGS[*]} -J $GEN --extra-packages $EXTRA -F $T/resources.ap_" > "$T/aapt-command.txt"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
