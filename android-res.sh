#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for (run by Maven in generate-sources):
# installs Capacitor from npm when missing, unpacks the AARs' classes onto the class path, links
# every resource with Debian's aapt2 into the resource apk Robolectric reads, and generates R.
set -eu
cd "$(dirname "$0")"
T=target; W=$T/android; CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$W" "$T/generated-sources/r"; mkdir -p "$W/flat" "$W/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # AAR folder, classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$W/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

# Each AAR's resources, then Capacitor's, then the app's: later overlays win. R is generated for
# each AAR package that has resources, except androidx.viewpager, whose R this project holds.
res=(); pkgs=com.getcapacitor.android
for d in "$W"/aar/*/; do
    [ -d "$d/res" ] || continue
    n=$(basename "$d"); aapt2 compile --dir "$d/res" -o "$W/flat/$n.zip"; res+=(-R "$W/flat/$n.zip")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ "$p" != androidx.viewpager ]; then pkgs=$pkgs:$p; fi
done
aapt2 compile --dir "$CAP/res" -o "$W/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
cp -r "$CAP/assets/." src/main/assets/. "$W/assets/"

# The framework apk is API 29; core's resources also use android:attr/lStar (API 31), given here
# under its real id by a tiny package named android.
mkdir -p "$W/lstar/res/values"
echo '<manifest package="android"/>' > "$W/lstar/AndroidManifest.xml"
cat > "$W/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt2 compile --dir "$W/lstar/res" -o "$W/flat/lstar.zip"
aapt2 link -x -o "$W/lstar.apk" --manifest "$W/lstar/AndroidManifest.xml" "$W/flat/lstar.zip"

aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" -I "$W/lstar.apk" --manifest src/main/AndroidManifest.xml \
    --java "$T/generated-sources/r" --extra-packages "$pkgs" -A "$W/assets" --auto-add-overlay \
    "${res[@]}" -R "$W/flat/capacitor.zip" -R "$W/flat/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obnevia.app
PROPS
