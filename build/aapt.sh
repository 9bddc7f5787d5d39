#!/bin/bash
# Packs src/main/res, assets and the manifest with Debian's aapt into <target>/resources.ap_ (argument 1),
# giving every resource the id that the committed lib/R.java gives it (generated public.xml),
# then checks the packed ids against R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/com/zenvevia/amp/lib/R.java
TARGET=${1:-target}
OUT=$TARGET/aapt
rm -rf "$OUT"; mkdir -p "$OUT/pass1" "$OUT/gen/values" "$OUT/final"
# type name id, from R.java (styleables are arrays, left out)
awk '/public static final class/ {t=$5} /public static final int [A-Za-z_0-9]+=0x/ {split($0,a,"int "); split(a[2],b,"[=;]"); print t, b[1], b[2]}' "$R_JAVA" > "$OUT/r_ids.txt"
# pass 1: which names does res/ define?
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$FW" -m -J "$OUT/pass1" --output-text-symbols "$OUT/pass1" >/dev/null
awk '$2 != "styleable" {print $2, $3}' "$OUT/pass1/R.txt" | sort -u > "$OUT/defined.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  awk 'NR==FNR {want[$1" "$2]=1; next} ($1" "$2) in want {
         if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2
         printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }' "$OUT/defined.txt" "$OUT/r_ids.txt"
  echo '</resources>'
} > "$OUT/gen/values/public.xml"
# pass 2: the pinned package
aapt package -f -M src/main/AndroidManifest.xml -S "$OUT/gen" -S src/main/res --auto-add-overlay -A src/main/assets -I "$FW" \
  -m -J "$OUT/final" --output-text-symbols "$OUT/final" -F "$TARGET/resources.ap_" >/dev/null
# check: every packed resource that R.java names has R.java's id; every name res defines is in R.java
awk '$2 != "styleable" {print $2, $3, $4}' "$OUT/final/R.txt" | sort > "$OUT/packed.txt"
bad=$(awk 'NR==FNR {id[$1" "$2]=$3; next} {k=$1" "$2; if (!(k in id)) print "not in R.java: " k; else if (tolower(id[k]) != tolower($3)) print "id drift: " k " " $3 " != " id[k]}' "$OUT/r_ids.txt" "$OUT/packed.txt")
if [ -n "$bad" ]; then echo "$bad" >&2; exit 1; fi
echo "aapt: $(wc -l < "$OUT/packed.txt") resources packed at R.java's ids"
