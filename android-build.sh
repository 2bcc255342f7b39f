#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar on the class path and makes R
# and the resource APK with Debian's aapt (from the app's res and androidx.core's).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r core
for aar in aar/main/*.aar aar/test/*.aar; do
  case $aar in aar/main/*) out=classes ;; *) out=test-classes ;; esac
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > aar/classes.jar
    unzip -qo aar/classes.jar -d $out
  fi
done
unzip -qo aar/main/core-1.1.0.aar 'res/*' -d core
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S core/res --extra-packages androidx.core -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F calypso.ap_
