#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml and ../shared/android-build.md):
#  1. copies src/main/java less the files named in build/left-out.txt into target/main-sources;
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on target/classes and mends
#     what Debian's aapt v1 cannot read in their res;
#  3. runs aapt for R (the app package and every library package) and target/resources.ap_;
#  4. puts the classes of test-only AARs on target/test-classes and writes the config that Robolectric reads to find the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target

rm -rf "$t/main-sources"
mkdir -p "$t/main-sources" "$t/classes" "$t/aar" "$t/test-classes/com/android/tools"
cp -r src/main/java/. "$t/main-sources/"
awk '{sub(/#.*/, ""); sub(/[ \t]+$/, "")} NF' build/left-out.txt | while read -r f; do
    rm -f "$t/main-sources/$f"
done

res_dirs=()
packages=()
ids="$t/aar/zz-ids/res/values"
mkdir -p "$ids"
echo '<resources>' > "$ids/ids.xml.tmp"
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$t/classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 2>/dev/null || true
        done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
        fi
        touch "$dir/.done"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    [ -f "$dir/R.txt" ] && awk '$2=="id"{print "  <item type=\"id\" name=\""$3"\"/>"}' "$dir/R.txt" >> "$ids/ids.xml.tmp"
done
sort -u "$ids/ids.xml.tmp" | grep -v '^<resources>' > "$ids/ids.body"
{ echo '<resources>'; cat "$ids/ids.body"; echo '</resources>'; } > "$ids/ids.xml"
rm -f "$ids/ids.xml.tmp" "$ids/ids.body"

# AARs that only the tests use (androidx.test, which Robolectric needs) go on the test classpath
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$t/test-aar.jar"
    unzip -qq -o "$t/test-aar.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null || true
    rm -f "$t/test-aar.jar"
done

packages+=(nl.daldevio.android.notifications nl.daldevio.android.wifidevices)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" -S "$t/aar/zz-ids/res" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_" "${assets[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=nl.daldevio.android.climate
CONF
