#!/usr/bin/env bash
# Build step that pom.xml runs: unzips the AndroidX AARs copied to target/aar onto the class path
# (target/classes), makes R and the resource package from their res folders and src/main/res with
# Debian's aapt, and tells Robolectric where to find them.
set -eu
t=$PWD/target
mkdir -p "$t/classes" "$t/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S src/main/res) packages=de.prinora.mixxxremote
for aar in "$t"/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id> tag and Debian's framework has no android:lStar.
    grep -rlE '<id |android:lStar' "$d/res" | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
    res+=(-S "$d/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=de.prinora.mixxxremote
END
