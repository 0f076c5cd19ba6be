#!/bin/sh
# Desempaqueta las AAR copiadas en target/aar: sus clases van a target/classes
# y sus recursos, con los de la app, los compila aapt (R.java y resources.ap_).
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""
PAQUETES=""
for aar in $T/aar/*.aar; do
	d=${aar%.aar}
	rm -rf "$d"; mkdir -p "$d"
	(cd "$d" && jar xf "../$(basename "$aar")")
	if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "../../$d/classes.jar"); fi
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		RES="$RES -S $d/res"
		PAQUETES="$PAQUETES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	-F $T/resources.ap_ --extra-packages "${PAQUETES#:}"
