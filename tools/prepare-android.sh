#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of each AAR dependency
# (Maven keeps AARs off the class path) and packages the manifest, res/ and assets/ with
# aapt, beside androidx.core's own res/, for Robolectric.
# Usage: tools/prepare-android.sh <framework-res.apk> <generated R dir>
set -euo pipefail
framework=$1; rdir=$2; t=target
mkdir -p $t/classes $t/test-classes "$rdir"
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aar/$kind/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/x/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  done
done
core=$t/aar/x/core-1.6.0
# aapt v1 rejects <id name="x"/>: the same resource written as an item.
{ grep -rl '<id name' $core/res || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $core/res -A src/main/assets \
  --auto-add-overlay --extra-packages androidx.core -I "$framework" -J "$rdir" -F $t/resources.ap_
# The hand-written R.java stays; aapt's copy would be a duplicate class.
rm -f "$rdir/ro/velrelor/app/R.java"
