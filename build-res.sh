#!/bin/sh
# Android resources for the pom (generate-sources), with Debian's aapt2: puts the AARs' classes
# into target/classes, compiles their res and src/main/res, links them into target/app.ap_ with
# the ids that R.java gives, and compiles the libraries' R classes (the app's R.java stays as it is).
set -e
t=target
rm -rf $t/res $t/r
mkdir -p $t/res $t/r $t/classes
pkgs= overlays=
for aar in $t/aar/*.aar; do
    d=$t/res/$(basename $aar .aar)
    unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $t/classes
    done
    if [ -d $d/res ]; then
        aapt2 compile --dir $d/res -o $d.zip
        overlays="$overlays -R $d.zip"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -s $d/R.txt ] && [ $pkg != androidx.appcompat ] && pkgs=$pkgs:$pkg
done
aapt2 compile --dir src/main/res -o $t/app.zip
awk '/static final class/ { type = $5 }
     /static int/ { sub(/;/, ""); name = $4; if (type == "style") gsub(/_/, ".", name)
                    print "com.belranix.belranix:" type "/" name " = " $6 }' \
    src/main/java/com/belranix/belranix/R.java > $t/res/ids.txt
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $t/res/ids.txt \
    --java $t/r --custom-package androidx.appcompat --extra-packages ${pkgs#:} $t/app.zip $overlays
javac -nowarn -d $t/classes $(find $t/r -name R.java)
