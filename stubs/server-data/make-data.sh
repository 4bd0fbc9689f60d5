#!/bin/bash
# Remakes the binary files of the replacement servers' data (run from anywhere; needs keytool,
# jarsigner, Debian aapt and python3): the TLS key store and trust store, the avatar PNGs and the
# upgrade APK offered by seed.json's "upgrade" setting.
set -e
cd "$(dirname "$0")"
VERSION=1.0.1
APK=cloudcourse-$VERSION.apk

# TLS: one self-signed certificate for every HTTPS host name, and a trust store that trusts it.
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=live.videoclass.example" \
    -ext "SAN=dns:live.videoclass.example,dns:live.example,dns:qos-report.example,dns:rtc.videoclass.example,dns:video-cloud.example,dns:keys.videoclass.example" \
    -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -rfc -file server.crt
keytool -importcert -noprompt -alias server -file server.crt \
    -storetype PKCS12 -keystore truststore.p12 -storepass changeit
rm -f server.crt

# Avatars: 16x16 solid-colour PNGs.
mkdir -p avatars
python3 - <<'EOF'
import struct, zlib
def png(path, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * 16 for _ in range(16))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
for name, rgb in [('lecturer1', (200, 60, 60)), ('lecturer2', (60, 120, 200)),
                  ('garden1', (60, 170, 90)), ('garden2', (230, 170, 40)), ('default', (150, 150, 150))]:
    png('avatars/%s.png' % name, rgb)
EOF

# Upgrade APK: the app's manifest with the offered version, signed with a key of its own.
TMP=$(mktemp -d)
sed -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$VERSION\"/" \
    -e 's/android:versionCode="[^"]*"/android:versionCode="2"/' \
    -e '/android:theme=/d' -e 's#android:resource="@xml/file_paths"##' \
    -e 's/\${applicationId}/com.fenrorio.cloudcourse/' \
    ../../src/main/AndroidManifest.xml > "$TMP/AndroidManifest.xml"
aapt package -f -M "$TMP/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$TMP/unsigned.apk"
keytool -genkeypair -alias upgrade -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cloudcourse upgrade" \
    -storetype PKCS12 -keystore "$TMP/apk.p12" -storepass changeit -keypass changeit
jarsigner -keystore "$TMP/apk.p12" -storepass changeit -signedjar "$APK" "$TMP/unsigned.apk" upgrade
rm -rf "$TMP"
