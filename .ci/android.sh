#!/bin/sh
# Build step run by Maven (antrun, generate-sources): copies the androidx AARs, unpacks their
# classes into target/classes, makes R and the resource apk with aapt, and points Robolectric at them.
set -e
T=target; A=$T/aar
c=1.13.0 l=2.10.0 s=1.5.0 n=1.1.0
if [ ! -f $A/done ]; then
  mkdir -p $A $T/classes
  items=""
  for x in activity:activity:$c activity:activity-compose:$c arch.core:core-runtime:2.2.0 \
    compose.animation:animation-android:$c compose.animation:animation-core-android:$c \
    compose.foundation:foundation-android:$c compose.foundation:foundation-layout-android:$c \
    compose.material:material-icons-core-android:1.7.8 compose.material:material-ripple-android:$c \
    compose.material3:material3-android:1.5.0 compose.material3:material3-ripple-android:1.5.0 \
    compose.runtime:runtime-android:$c compose.runtime:runtime-retain-android:$c compose.runtime:runtime-saveable-android:$c \
    compose.ui:ui-android:$c compose.ui:ui-geometry-android:$c compose.ui:ui-graphics-android:$c compose.ui:ui-text-android:$c \
    compose.ui:ui-unit-android:$c compose.ui:ui-util-android:$c compose.ui:ui-test-android:$c compose.ui:ui-test-junit4-android:$c \
    core:core:1.19.0 core:core-viewtree:1.0.0 customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.7.0 \
    lifecycle:lifecycle-runtime-android:$l lifecycle:lifecycle-runtime-compose-android:$l \
    lifecycle:lifecycle-viewmodel-android:$l lifecycle:lifecycle-viewmodel-savedstate-android:$l \
    navigationevent:navigationevent-android:$n navigationevent:navigationevent-compose-android:$n \
    savedstate:savedstate-android:$s savedstate:savedstate-compose-android:$s tracing:tracing:1.2.0 window:window:1.5.0 \
    test:core:1.7.0 test:monitor:1.8.0 test.espresso:espresso-core:3.7.0 test.espresso:espresso-idling-resource:3.7.0 test.ext:junit:1.3.0
  do
    IFS=: read g a v <<X
$x
X
    items="$items<artifactItem><groupId>androidx.$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  cat > $T/aars.xml <<X
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.11.0</version><configuration>
<outputDirectory>$PWD/$A</outputDirectory><prependGroupId>true</prependGroupId><artifactItems>$items</artifactItems>
</configuration></plugin></plugins></build></project>
X
  mvn -B -q -f $T/aars.xml dependency:copy
  for f in $A/*.aar; do
    d=${f%.aar}; unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    rm -rf $d/res/*-v3[0-9]*
    [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  done
  touch $A/done
fi
S="-S src/main/res"; P=""
for d in $A/*/; do
  [ -s $d/R.txt ] || continue
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J $T/r --extra-packages ${P#:}
javac -nowarn -d $T/classes $(find $T/r -name R.java)
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/classes/com/android/tools/test_config.properties
