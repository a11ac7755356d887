#!/bin/sh
# Run by Maven in phase initialize (exec-maven-plugin), right after maven-dependency-plugin copied
# every AAR dependency into target/aar. Needs a JDK (jar) and Debian's aapt + android-framework-res.
set -e
mkdir -p target/classes target/r
cd target/aar
for a in *.aar; do
  rm -f classes.jar; jar xf "$a" classes.jar
  if [ -f classes.jar ]; then (cd ../classes && jar xf ../aar/classes.jar); fi
done
cd ../..
# The resources apk that Robolectric loads (test_config.properties) and R.java, also as
# com.google.android.gms.common.R, which FirebaseOptions.fromResource needs.
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ \
  --extra-packages com.google.android.gms.common
