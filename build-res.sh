#!/bin/sh
# Unpacks the library AARs: their classes go into target/classes, their resources join the app's
# in one aapt call, which writes the R classes and target/resources.ap_ for Robolectric.
set -e
aars=target/aar-files
mkdir -p target/aar target/classes target/generated-sources/r
res_dirs=""
for aar in "$aars"/*.aar; do
    dir="target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "../../$dir/classes.jar")
    fi
    if [ -f "$dir/res/values/values.xml" ]; then
        sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/res" ]; then
        res_dirs="$res_dirs -S $dir/res"
    fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_dirs \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.bumptech.glide:com.google.android.material
