#!/usr/bin/env bash
# Called by pom.xml at generate-sources with the dependency AARs in $AARS. Maven puts no AAR on a
# class path, so their classes are unpacked into target/classes; aapt builds R and the resources
# apk that Robolectric reads; Debian's OpenCV JNI library is linked for the JVM.
set -e
rm -rf target/aar target/gen target/res
mkdir -p target/aar target/gen target/res/raw target/classes target/jni
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml target/res/raw/
ln -sf /usr/lib/jni/libopencv_java460.so target/jni/libopencv_java4.so

i=0
res=
packages=
for aar in $AARS; do
    # numbered folders: android.arch.lifecycle:runtime and android.arch.core:runtime share a file name
    i=$((i + 1))
    dir=target/aar/$i
    unzip -q "$aar" -x 'jni/*' -d $dir
    if [ -f $dir/classes.jar ]; then unzip -q -o $dir/classes.jar -d target/classes; fi
    if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done

aapt package -f -m --auto-add-overlay --extra-packages ${packages#:} \
    -M src/main/AndroidManifest.xml -S src/main/res -S target/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/gen -F target/resources.apk
javac -nowarn -d target/classes $(find target/gen -name '*.java')
