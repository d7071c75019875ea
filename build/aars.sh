#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that the build depends on (the list that
# maven-dependency-plugin wrote to target/dependencies.txt), puts its classes into target/classes,
# and has Debian's aapt make R (for the app and each AAR's package) and the resource APK that
# Robolectric loads. It also writes target/classpath.txt, the compile class path for javac by hand.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res=() packages=() jars=()
for file in $(tr ':' '\n' < "$target/dependencies.txt"); do
  case "$file" in
    *.aar)
      dir="$target/aar/$(basename "$file" .aar)"
      if [ ! -f "$dir/classes.jar" ]; then
        unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || [ -f "$dir/classes.jar" ]
        unzip -qo "$dir/classes.jar" -d "$target/classes"
        # aapt 1 knows <item type="id">, not the newer <id> tag
        find "$dir" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      fi
      if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi ;;
    *) jars+=("$file") ;;
  esac
done
(IFS=:; echo "$target/classes:${jars[*]}") > "$target/classpath.txt"
assets=() && [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/res.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
