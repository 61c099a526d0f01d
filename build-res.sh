#!/usr/bin/env bash
# Run by Maven before compiling: puts the support libraries' AAR classes on the class path,
# compiles the app's res with theirs through aapt (R for every package, target/resources.ap_
# for Robolectric), and makes the key store that the game server's stand-in serves TLS with.
set -euo pipefail
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/aapt
res=(); pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for a in $t/test-aars/*.aar; do
    unzip -qo "$a" classes.jar -d $t/aar-x/test && unzip -qo $t/aar-x/test/classes.jar -d $t/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
[ -f "$1" ] || keytool -genkeypair -storetype PKCS12 -keystore "$1" -storepass stand-in -alias stand-in \
    -keyalg RSA -validity 3650 -dname CN=stand-in -ext SAN=dns:shogiwars.heroz.jp,dns:kif-pona.heroz.jp
