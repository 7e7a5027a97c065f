#!/usr/bin/env bash
# Was Maven allein nicht kann: die AARs auspacken (Klassen nach target/classes bzw.
# target/test-classes) und mit Debians aapt aus src/main/res und den Ressourcen der AARs
# R für die App und jede Bibliothek sowie das Ressourcen-APK für Robolectric bauen.
# Aufruf durch Maven (generate-sources), nachdem copy-dependencies target/aar/* gefüllt hat.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

res_args=() packages=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # Was schon zum Hauptteil gehört, kommt nicht noch einmal in die Testklassen.
    [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    x=$T/aar-x/$name
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # Ressourcen (und damit ein R) nur für die Bibliotheken der App.
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      # aapt v1 kennt die Kurzform <id name="x"/> nicht.
      { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
      res_args+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Neuere öffentliche Framework-Attribute, die framework-res.apk (API 29) noch nicht kennt,
# mit den IDs aus android.R.attr.
fx=$T/framework-extra
rm -rf "$fx"; mkdir -p "$fx/res/values"
cp scripts/framework-attrs.xml "$fx/res/values/attrs.xml"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$fx/AndroidManifest.xml"
# aapt warnt bei jedem Zugriff auf die Zusatz-Attribute; die Warnung sagt nichts.
quiet() { "$@" 2> >(grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' >&2); }
quiet aapt package -f -x -M "$fx/AndroidManifest.xml" -S "$fx/res" -I "$FW" -F "$fx/framework-extra.apk"

quiet aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -I "$fx/framework-extra.apk" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# Die App hat ihr eigenes R (src/main/java/de/fensafen/app/R.java) mit denselben festen IDs.
rm "$T/generated-sources/aapt/de/fensafen/app/R.java"
