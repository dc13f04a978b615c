#!/usr/bin/env bash
# Build step (run by the pom): unpacks each AAR given, its classes.jar into target/classes and its
# res/ for Debian's aapt, which makes the R classes and target/kadara.apk that Robolectric reads.
set -eu
out=$PWD/target/aar
rm -rf "$out" && mkdir -p "$out/gen" target/classes
packages=() res=()
for aar in "$@"; do
  dir=$out/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  # This aapt is older than the AARs: it wants ids as items and knows no android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  res+=(-S "$dir/res")
done
aapt package -f -m -J "$out/gen" -M src/main/AndroidManifest.xml -F target/kadara.apk \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}"
javac -nowarn -d target/classes $(find "$out/gen" -name '*.java')
