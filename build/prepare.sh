#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AAR libraries' classes on the class path,
# makes R and the resource package with Debian's aapt, prepares the Parcelize compiler plug-in and
# builds the native libraries into target/native.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
classes=$target/classes
work=$target/aars
mkdir -p "$classes" "$target/test-classes" "$work" "$target/generated-sources/r" "$target/native"

# --- AARs: classes and jars onto the class path, resources collected for aapt
res_args=()
packages=()
unpack() { # aar, destination for its classes
    local aar=$1 dest=$2 dir
    dir=$work/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$work/res-$(basename "$dir")")
        rm -rf "$work/res-$(basename "$dir")" && cp -r "$dir/res" "$work/res-$(basename "$dir")"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
IFS=: read -r -a main_aars < "$target/aars.txt" || true
IFS=: read -r -a test_aars < "$target/test-aars.txt" || true
for aar in "${main_aars[@]}"; do unpack "$aar" "$classes"; done
for aar in "${test_aars[@]}"; do
    case ":$(cat "$target/aars.txt"):" in *":$aar:"*) ;; *) unpack "$aar" "$target/test-classes";; esac
done

# aapt 10 does not take some newer syntax of the libraries' resources: mend the copies.
for dir in "$work"/res-*; do
    find "$dir" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
done
# ids the libraries refer to before declaring them
mkdir -p "$work/ids/values"
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' src/main/res "$work"/res-* 2>/dev/null | sort -u | sed 's|@id/\(.*\)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$work/ids/values/ids.xml"

extra=$(printf '%s\n' "${packages[@]}" com.cylerex.translate com.cylerex.translate.ocr \
    com.cylerex.translate.camera com.cylerex.translate.ocr.result app.translate.core.ui.contrast \
    photo.translate.core.translation app.camera.translator.ocr.util | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$work/ids" "${res_args[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

# --- Parcelize: the published plug-in is built for the embeddable compiler; relocate it back.
if [ ! -f "$target/tools/parcelize.jar" ]; then
    java -cp "$target/tools/asm.jar:$target/tools/asm-commons.jar" build/Relocate.java \
        "$target/tools/parcelize-embeddable.jar" "$target/tools/parcelize.jar"
fi

# --- native libraries: the project's own imgprocessor, and OpenCV's Java library from Debian
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libimgprocessor.so" src/main/cpp/imgprocessor.c
ln -sf "$(ls /usr/lib/jni/libopencv_java4*.so | head -1)" "$target/native/libopencv_java4.so"
