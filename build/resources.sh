#!/usr/bin/env bash
# Packs src/main/res with aapt into target/resources.ap_, pinning every resource that res/ defines
# to the id the given R.java holds (a generated public.xml in an overlay folder).
set -e
cd "$(dirname "$0")/.."
res=src/main/res
out=${OUT:-target}
gen=$out/generated-res/values
mkdir -p "$gen"
{
  # type name pairs that res/ defines
  for f in "$res"/*/*; do
    d=$(basename "$(dirname "$f")"); t=${d%%-*}
    [ "$t" = values ] || { n=$(basename "$f"); echo "$t ${n%%.*}"; }
  done
  cat "$res"/values*/*.xml 2>/dev/null | grep -oE '<(string|color|dimen|style|array|string-array|integer|bool|item type="[a-z]+"|declare-styleable|attr|drawable) [^>]*name="[^"]+"' |
    sed -E 's/<item type="([a-z]+)"/\1/; s/<string-array/array/; s/<declare-styleable/styleable/; s/^<//; s/ [^>]*name="/ /; s/"$//'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$res" | sed 's#@+id/#id #'
} | sort -u > $out/res-names.txt
awk '
  FNR == NR { have[$1 " " $2] = 1; next }
  /public static final class/ { type = $5; next }
  /public static final int [A-Za-z0-9_]+=0x/ {
    split($0, a, "int "); split(a[2], b, "="); name = b[1]; id = b[2]; sub(/;.*/, "", id)
    if (type == "styleable") next
    if (have[type " " name]) {
      if (type == "id") print "  <item type=\"id\" name=\"" name "\"/>"
      print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>"
    }
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' $out/res-names.txt src/main/java/com/baidu/fangmi/R.java > "$gen/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$res" -S $out/generated-res --auto-add-overlay \
  -I "$1" -F $out/resources.ap_
