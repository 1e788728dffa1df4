#!/usr/bin/env bash
# AARs -> classes + res; the mushaf pages (tools/mushaf-pages.py); Debian aapt (v1) -> resources apk + R.java; Robolectric test_config.properties;
# kotlin-android-extensions relocated for kotlin-maven-plugin.
# Called by exec-maven-plugin in generate-sources: android-res.sh <basedir> <build dir>
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
k=$target/kae   # kotlin-android-extensions is published for the shaded kotlin-compiler-embeddable; kotlin-maven-plugin runs kotlin-compiler
java -cp "$k/asm.jar:$k/asm-commons.jar" "$base/tools/Relocate.java" "$k/kotlin-android-extensions.jar" "$k/kotlin-android-extensions-plain.jar"
w=$target/android; rm -rf "$w"; mkdir -p "$w/gen" "$w/classes" "$w/test-classes" "$target/test-classes/com/android/tools"
S=(); P=()
for aar in "$target"/aar-all/*.aar; do           # AARs of compile/runtime scope are also in aar-main
  [ -e "$aar" ] || continue
  out=$w/classes; [ -e "$target/aar-main/${aar##*/}" ] || out=$w/test-classes
  d=$w/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt2-only syntax in library res that aapt v1 rejects
find "$w/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
find "$w/aar" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#="@id/#="@+id/#g'
A=(-I $fw -M "$base/src/main/AndroidManifest.xml" --auto-add-overlay)
[ -d "$base/src/main/assets" ] && A+=(-A "$base/src/main/assets")
python3 "$base/tools/mushaf-pages.py" "$base/src/main/assets/databases/pellelix.db" "$w/assets/moshuf"   # Hafs pages 1-604
A+=(-A "$w/assets")
R=()
[ -d "$base/src/main/res" ] && R=(-S "$base/src/main/res")
pins=$base/src/main/R.pins
if [ -f "$pins" ]; then   # keep the first commit's ids (R.java, kept as R.pins) for every resource that res/ defines, through public.xml
  aapt package -f "${A[@]}" "${R[@]}" "${S[@]}" -F "$w/pass1.ap_"
  mkdir -p "$w/pub/values"
  aapt dump resources "$w/pass1.ap_" | awk -v x="$w/pub/values/public.xml" '
    BEGIN { print "<resources>" > x }
    NR == FNR { if ($1 == "spec") { split($4, a, "[:/]"); sub(/:$/, "", a[3]); k = a[2] " " a[3]; gsub(/[.-]/, "_", k); real[k] = a[3] } next }
    /static final class [a-z_]+ \{/ { t = $5 }
    t == "anim" { next }   # aapt v1 aborts ("First type is not attr!") unless type 0x01 is attr; R.java has anim there
    /^[ \t]*(public static final int )?[A-Za-z0-9_]+ = [0-9]+;/ {
      sub(/;.*/, ""); f = $(NF-2); k = t " " f
      if (!(k in real)) next
      if (t == "id") print "<item type=\"id\" name=\"" real[k] "\"/>" > x
      printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, real[k], $NF > x }
    END { print "</resources>" > x }' - "$pins"
  R+=(-S "$w/pub")
fi
aapt package -f -m "${A[@]}" "${R[@]}" "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$w/gen" -F "$w/resources.ap_"
# Robolectric reads this file from the test class path (assets are inside the apk, from -A)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$w/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
