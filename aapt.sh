#!/bin/bash
# Maven puts no AAR on a class path: unzip each AAR's classes into target/classes, link all their
# resources with the app's manifest into target/app.apk, and compile the R classes they read.
set -e
cd target
mkdir -p classes aars r
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -F app.apk
javac -nowarn -d classes $(find r -name R.java)
