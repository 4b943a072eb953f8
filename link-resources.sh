#!/usr/bin/env bash
# Run by the pom in generate-sources, after the AARs are copied to target/aar: unpacks
# each AAR (its classes into target/classes), pins the app's ids from R.java and links
# all resources with Debian's aapt into target/app.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/r target/pinned/values
resources=() packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "../../$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

awk '
    /static final class/ { type = $5 }
    /public static int/ {
        name = $4; if (type == "style") gsub("_", ".", name)
        if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
        printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $6
    }
    BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/com/example/gpsmapcamera/R.java > target/pinned/values/public.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/pinned "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/r -F target/app.ap_
rm target/r/com/example/gpsmapcamera/R.java
