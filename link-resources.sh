#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path (target/classes), links the app's resources with theirs through
# Debian's aapt against Android 10's framework-res.apk, writes R for the app and for each library with
# values, and tells Robolectric where the resource APK is.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -d "$d/res/values" ]; then
        # aapt1 does not know <id name="..."/>
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/app.ap_
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
