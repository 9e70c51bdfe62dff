#!/usr/bin/env bash
# The Android resource step that Gradle would do: unpack the aars, run Debian's aapt over the app's and the aars'
# resources (R for the app and for each aar package), and put the aars' classes on the class path.
# Also makes the stub server's certificate and the hosts file that points the code's host names at this machine.
# Usage: build-resources.sh BUILD_DIR STOREPASS
set -euo pipefail
out=$1; storepass=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aars" "$out/classes" "$out/generated-sources/r"
res_args=(); pkgs=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        [ -f "$dir/classes.jar" ] && (cd "$out/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"

hosts="demo.school.example second.school.example api.school-portal.example api.schoolapp.example updates.schoolapp.example updates.sample-vendor.example localhost"
for h in $hosts; do echo "127.0.0.1 $h"; done > "$out/hosts"
if [ ! -f "$out/stub-server.p12" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
        -ext "SAN=${san%,}" -keystore "$out/stub-server.p12" -storetype PKCS12 \
        -storepass "$storepass" -keypass "$storepass" -noprompt >/dev/null 2>&1
fi
