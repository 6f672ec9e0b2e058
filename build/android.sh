#!/bin/bash
# Run by Maven (generate-sources) from the project folder. Unpacks the AARs that Maven copied to
# target/aar (their classes onto the classpath in target/classes, Robolectric's own into
# target/test-classes) and links the app's resources with theirs through Debian's aapt: R for the
# app and for each library package, and target/resources.ap_ for Robolectric.
set -e
FRAMEWORK_RES=$1
T=target

if [ ! -f $T/aar-res/.done ]; then
    rm -rf $T/aar-res
    mkdir -p $T/aar-res $T/classes $T/test-classes
    for aar in $T/aar/*.aar $T/aar-test/*.aar; do
        d=$T/aar-res/$(basename "$aar" .aar)
        out=$T/classes
        case "$aar" in $T/aar-test/*) out=$T/test-classes ;; esac
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            # unzip says 11 for a jar that holds META-INF alone
            [ -f "$jar" ] && { unzip -qq -o "$jar" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
        done
        # aapt1 reads older resource forms only.
        if [ -d "$d/res/values" ]; then
            sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
                -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' "$d"/res/values*/*.xml
        fi
        if [ -f "$d/R.txt" ] && [ -d "$d/res" ]; then
            mkdir -p "$d/res/values"
            { echo '<resources>'
              sed -n -E 's#^int id ([A-Za-z0-9_]+) .*#<item type="id" name="\1"/>#p' "$d/R.txt"
              echo '</resources>'; } > "$d/res/values/ids_from_r.xml"
        fi
    done
    touch $T/aar-res/.done
fi

RES_ARGS=()
PACKAGES=()
for d in $T/aar-res/*/; do
    case "$d" in $T/aar-res/monitor-*|$T/aar-res/espresso-*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES_ARGS+=(-S "$d/res")
        PACKAGES+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F $T/resources.ap_ > $T/aapt.log 2>&1 \
    || { cat $T/aapt.log; exit 1; }

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.briravia.themstguide
EOF
