#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs, builds R and the binary resources with aapt,
# writes Robolectric's test_config.properties, and compiles the JNI glue into target/native.
set -e
T=$PWD/target
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/classes $T/native
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages ${PKGS#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.hiqrecorder.free
P
JAVA_HOME=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
if [ -d src/main/jni ]; then
  gcc -shared -fPIC -O2 $JNI -o $T/native/liblamelib.so src/main/jni/lamelib.c -lmp3lame
  gcc -shared -fPIC -O2 $JNI -o $T/native/libvorbis-stream.so src/main/jni/vorbis-stream.c -lvorbisenc -lvorbis -logg
fi
