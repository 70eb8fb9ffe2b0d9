#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, packages the app's and their resources
# with Debian's aapt (v1, API 29 framework) and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/r-gen
mkdir -p $t/aar $t/r-gen $t/classes $t/test-classes
res=()
packages=()
for file in $t/aar-files/*.aar; do
  dir=$t/aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  out=$t/classes
  [[ $file == */monitor-* ]] && out=$t/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ]; then
    # Written for aapt2: rewrite what aapt v1 does not take.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/resources.ap_ -J $t/r-gen --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/r-gen -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ellebex.paulinasource
EOF
