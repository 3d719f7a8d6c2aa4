#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res for aapt),
# then has Debian's aapt write every R class, compiled here, and the resource package that
# Robolectric reads.
set -e
cd target
for a in aar/*.aar aar-test/*.aar; do [ -f "$a" ] && unzip -qo "$a" -d "${a%.aar}"; done
for j in aar/*/classes.jar; do unzip -qo "$j" -d classes; done
for j in aar-test/*/classes.jar; do unzip -qo "$j" -d test-classes; done
res=() packages=com.nornerix.master.baselib:com.nornerix.master.module_palm
for d in aar/androidx.*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$packages" -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
