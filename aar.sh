#!/bin/bash
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar, putting their
# classes where javac and surefire see them, then runs Debian's aapt over the app's, Capacitor's
# and the AARs' resources: R.java for each package that has resources, and target/app.ap_, the
# resources that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
[ -d ../node_modules/@capacitor/android ] || (cd .. && npm ci --ignore-scripts)
res=() paquetes=com.getcapacitor.android
for a in aar/*.aar; do
  d=aar/${a:4:-4}
  rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  # aapt 1 reads neither <id name="x"/> nor android:lStar (API 31), which aapt2's AARs use.
  find $d/res -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; s/name="android:lStar"/format="float" name="android_lStar"/' {} +
  res+=(-S $d/res)
  paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p r
aapt package -f -m --auto-add-overlay -J r -F app.ap_ -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S $cap/res "${res[@]}" -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $paquetes
