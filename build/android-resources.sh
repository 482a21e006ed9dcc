#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path,
# rewrites what Debian's aapt (v1, API 29) rejects in their resources, and runs aapt once
# for the app and every library package. Called by the pom (antrun, generate-sources).
set -euo pipefail
FRAMEWORK_RES="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
AAR="$T/aar"
mkdir -p "$AAR" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$BASE/src/main/res"

# 1. Unpack each AAR once; classes of the test scope go to test-classes.
for scope_dir in "$T"/aars/*; do
    [ -d "$scope_dir" ] || continue
    scope="$(basename "$scope_dir")"
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for f in "$scope_dir"/*.aar; do
        [ -e "$f" ] || continue
        name="$(basename "$f" .aar)"
        out="$AAR/$name"
        if [ ! -f "$out/.done" ] || [ "$f" -nt "$out/.done" ] || [ ! -d "$dest/META-INF" ]; then
            rm -rf "$out"; mkdir -p "$out"
            unzip -q -o "$f" -d "$out"
            for jar in "$out/classes.jar" "$out"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
            done
            echo "$scope" > "$out/.scope"
            if [ -d "$out/res" ]; then
                # What aapt v1 rejects, rewritten to what it accepts.
                find "$out/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
                find "$out/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
            fi
            touch "$out/.done"
        fi
    done
done

# 2. A tiny package "android" holding framework attributes newer than API 29, at their API-35 ids.
EXT="$T/android-ext"
if [ ! -f "$EXT/android-ext.apk" ]; then
    rm -rf "$EXT"; mkdir -p "$EXT/res/values"
    cat > "$EXT/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
    cat > "$EXT/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="windowSplashScreenBackground" format="color"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <attr name="windowSplashScreenBrandingImage" format="reference"/>
    <public type="attr" name="windowSplashScreenBrandingImage" id="0x0101062f"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
    aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT/android-ext.apk"
fi

# 3. aapt: R for the app and every library package, and the resource apk for Robolectric.
STAMP="$T/resources.ap_"
if [ ! -f "$STAMP" ] || [ -n "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$AAR" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
    RES_ARGS=(-S "$BASE/src/main/res")
    PKGS="com.velnovex.velnovex_android_data"
    for d in "$AAR"/*; do
        [ "$(cat "$d/.scope" 2>/dev/null)" = test ] && continue
        [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
        if [ -f "$d/AndroidManifest.xml" ] && { [ -d "$d/res" ] || [ -f "$d/R.txt" ]; }; then
            p="$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')"
            [ -n "$p" ] && PKGS="$PKGS:$p"
        fi
    done
    ASSET_ARGS=()
    [ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")
    rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" -I "$EXT/android-ext.apk" \
        "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" -J "$T/generated-sources/r" -F "$STAMP" \
        --extra-packages "$PKGS"
fi

# 4. Robolectric finds the app through this file.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$STAMP
android_custom_package=com.velnovex.blueroots
PROPS
