#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the classes of the AARs in target/aars into target/classes,
# builds the Android resources with Debian's aapt into target/resources.ap_ (read by Robolectric through
# src/test/resources/com/android/tools/test_config.properties) and compiles the libraries' R classes.
# The app's own R class is the hand-written src/main/java/com/ralledor/kiosk/R.java.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r lstar && mkdir -p aar r lstar/res/values classes
res=(-S ../src/main/res)
packages=()
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# androidx.core declares android:lStar (API 31), which Debian's framework-res.apk (API 29) lacks.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
cat > lstar/res/values/public.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
    -J r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_ 2>&1 |
    { grep -v 'entryCount\|entry count' || true; }
rm r/com/ralledor/kiosk/R.java
find r -name R.java -print0 | xargs -0 javac -nowarn -d classes
