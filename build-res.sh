#!/bin/bash
# Run by the pom: unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes, and builds the app's and their resources with Debian's aapt into target/res.apk
# and the R classes.
set -e
cd target
mkdir -p classes gen
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p $dir
  (cd $dir && jar xf ../../$aar)
  [ -f $dir/classes.jar ] && (cd classes && jar xf ../$dir/classes.jar)
  if [ -f $dir/res/values/values.xml ]; then
    sed -i 's/<id name=/<item type="id" name=/' $dir/res/values/values.xml
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen --extra-packages ${packages#:}
javac -nowarn -d classes $(find gen -name R.java)
