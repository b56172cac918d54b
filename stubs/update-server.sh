#!/usr/bin/env bash
# Stand-in for the maker's update server: python3's static http.server on 127.0.0.1:8765 serves
# fastimage/checkVersionTV.txt (versionCode $1, default 2; versionName $2, default 2.0) and
# fastimage/image_phone.apk, an unsigned file standing for the new version.
set -e
dir=$(mktemp -d)
mkdir -p "$dir/fastimage"
head -c 300000 /dev/urandom > "$dir/fastimage/image_phone.apk"
printf '{"versionCode":%s,"versionName":"%s","url":"http://127.0.0.1:8765/fastimage/image_phone.apk"}\n' \
	"${1:-2}" "${2:-2.0}" > "$dir/fastimage/checkVersionTV.txt"
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$dir"
