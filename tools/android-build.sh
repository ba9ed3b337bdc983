#!/usr/bin/env bash
# Build step for Maven: unpacks the AARs' classes onto the class path, runs Debian's aapt to make
# R.java and the resources apk, and writes the config that lets Robolectric load them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# core and customview-poolingcontainer: RecyclerView reaches their R.id at run time.
RES_AARS="recyclerview exoplayer-ui core customview-poolingcontainer"
mkdir -p $t/aapt $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-res
# Debian's framework-res predates android:canTakeScreenshot (API 30, the accessibility config), so
# aapt reads a copy of the resources without it; Robolectric's accessibility shadow does not ask.
rm -rf $t/aapt/res && cp -r src/main/res $t/aapt/res
sed -i -E 's/ android:canTakeScreenshot="[^"]*"//' $t/aapt/res/xml/*.xml
res=(-S $t/aapt/res)
pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > "$t/aar-res/$name.jar"
    (cd $t/classes && jar xf "../aar-res/$name.jar")
  fi
  # Only the AARs whose own classes use their resources have them passed to aapt.
  if [[ " $RES_AARS " == *" ${name%-*} "* ]]; then
    rm -rf "$t/aar-res/$name" && mkdir -p "$t/aar-res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$t/aar-res/$name"
    # core's styleables name android:lStar (API 31), which Debian's framework-res does not have.
    sed -i '/name="android:lStar"/d' "$t/aar-res/$name/res/values/values.xml"
    res+=(-S "$t/aar-res/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

# Debian's framework-res predates some attribute values (e.g. foregroundServiceType="microphone"), so
# aapt reads a copy without them; Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m -J $t/generated-sources/r -M $t/aapt/AndroidManifest.xml "${res[@]}" "${extra[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# Stand-in servers: a hosts file mapping stubs/hosts.txt's names to this machine, and a self-signed
# certificate for those names in a key store that the JVM also takes as its trust store.
mkdir -p $t/stubs
if [ ! -f $t/stubs/keystore.p12 ] || [ stubs/hosts.txt -nt $t/stubs/keystore.p12 ]; then
  rm -f $t/stubs/keystore.p12
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$(sed '/^$/d; s/^/dns:/' stubs/hosts.txt | paste -sd, -)" \
    -keystore $t/stubs/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi
sed '/^$/d; s/^/127.0.0.1 /' stubs/hosts.txt > $t/stubs/hosts
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.cyvevel.sync
PROPS
