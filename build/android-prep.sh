#!/usr/bin/env bash
# generate-sources step (exec-maven-plugin, cwd = project root). In: target/aars/{main,test,apklib}.
# Out: AAR classes in target/{classes,test-classes}; R.java + vendored sources in
# target/generated-sources/android; target/resources.ap_; Robolectric's test_config.properties.
set -euo pipefail

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prep: needs Debian's aapt and android-framework-res:" \
       "apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

T=$PWD/target
MANIFEST=$PWD/src/main/AndroidManifest.xml
GEN=$T/generated-sources/android
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

res_args=()    # -S <lib>/res for every library with resources
extra_pkgs=()  # packages that get their own copy of R (library code reads <its package>.R)

# unpack ARCHIVE CLASSES_DIR WITH_RES
unpack() {
  local name dir jar
  name=$(basename "$1"); name=${name%.*}
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  if [ -n "$2" ]; then                       # put the library's classes on the class path
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  fi
  [ "$3" = yes ] || return 0
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then   # as the Android Gradle plugin does
    extra_pkgs+=("$(pkg_of "$dir/AndroidManifest.xml")")
  fi
}

for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes" yes; done
for a in "$T"/aars/test/*.aar; do if [ -f "$a" ]; then unpack "$a" "$T/test-classes" no; fi; done

# ViewPagerIndicator is served only as an apklib (sources + res, written against support-v4):
# its res goes to aapt, and the two sources we use are compiled against androidx.
VPI_SOURCES="com/viewpagerindicator/CirclePageIndicator.java com/viewpagerindicator/PageIndicator.java"
for a in "$T"/aars/apklib/*.apklib; do
  [ -f "$a" ] || continue
  unpack "$a" "" yes
  dir=$T/aar/$(basename "${a%.*}")
  for f in $VPI_SOURCES; do
    mkdir -p "$GEN/$(dirname "$f")"
    sed -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' \
        -e 's/android\.support\.v4\.view\.PagerAdapter/androidx.viewpager.widget.PagerAdapter/g' \
        -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
        "$dir/src/$f" > "$GEN/$f"
  done
done

# aapt: the app's res first (it wins), each library res as an overlay; one R per package
extra=$(IFS=:; echo "${extra_pkgs[*]}")
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "com.drateria.sdk.fourf:com.drateria.sdk.fourf.ui:$extra" \
  -J "$GEN" \
  -F "$T/resources.ap_"

# tell Robolectric where the binary resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
echo "android-prep: $(ls "$T"/aars/main | wc -l) AARs; R for $(pkg_of "$MANIFEST"):$extra"
