#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the AndroidX/Material AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, and runs
# Debian's aapt over the app's resources and theirs, giving R (target/generated-sources/aapt),
# the resource package target/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
base=$1 target=$2 framework=$3
work=$target/aar-work
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
pkgs=()
resdirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects three forms in these AARs: rewrite them without changing meaning
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
            -e 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        resdirs+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
if ! out=$(aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
        -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
        -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" 2>&1); then
    echo "$out" >&2
    exit 1
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.norteto.dask.cloud2ecr
EOF
