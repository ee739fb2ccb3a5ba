#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR into target/aars/{main,test}/.
#  1. unpacks them to target/aars/{main,test}/<g>.<a>-<v>/; classes.jar + libs/*.jar go into
#     target/classes (main-scope AARs) or target/test-classes (test-scope AARs)
#  2. compiles app + library resources with Debian's aapt (v1) against Debian's framework-res.apk
#     into target/aapt/resources.ap_, and writes R.java for every library package
#     (the app's own R.java is hand-written; its ids are checked against aapt's R.txt)
#  3. writes com/android/tools/test_config.properties so Robolectric uses that resource apk
set -euo pipefail
BASE=$1 TARGET=$2 APP_PKG=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AARS=$TARGET/aars
OUT=$TARGET/aapt
GEN=$TARGET/generated-sources/aapt

# --- 0. Debian's aapt + framework-res.apk (packages aapt, android-framework-res)
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# --- 1. AAR classes onto the class paths
for f in "$AARS"/main/*.aar "$AARS"/test/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d" -x 'jni/*' 'proguard.txt' 'lint.jar' 'public.txt' 'annotations.zip' 'baseline-prof.txt'
  fi
done
unzip_classes() { # dir dest
  local d
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # -o: an AAR built against another may repeat a META-INF file; classes never clash
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
  done
}
# (re)fill the class dirs whenever the set of AAR files changes (stale classes are wiped)
mkdir -p "$OUT"
sig=$(cd "$AARS" && ls main/*.aar test/*.aar 2>/dev/null | md5sum)
if [ "$(cat "$OUT/.aars.sig" 2>/dev/null)" != "$sig" ]; then
  rm -rf "$TARGET/classes" "$TARGET/test-classes"; mkdir -p "$TARGET/classes" "$TARGET/test-classes"
  unzip_classes "$AARS/main" "$TARGET/classes"
  [ -d "$AARS/test" ] && unzip_classes "$AARS/test" "$TARGET/test-classes"
  echo "$sig" > "$OUT/.aars.sig"
fi

# --- 2. resources
rm -rf "$OUT/res" "$GEN"; mkdir -p "$OUT/res" "$GEN"
app_r_java=$BASE/src/main/java/${APP_PKG//.//}/R.java
cp -r "$BASE/src/main/res" "$OUT/res/_app"
rm -rf "$OUT/assets"; cp -r "$BASE/src/main/assets" "$OUT/assets"
if [ -f "$app_r_java" ] && [ ! -f "$OUT/res/_app/values/public.xml" ]; then
  # pin aapt's ids to the hand-written R.java: one <public> per 'int name = 0x7f......'
  mkdir -p "$OUT/res/_app/values"
  awk 'BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    /class [a-z]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
    type != "styleable" && /static (final )?int [A-Za-z0-9_]+ *= *0x/ {
      match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /0x[0-9a-fA-F]+/); printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, n, substr($0, RSTART, RLENGTH) }
    END { print "</resources>" }' "$app_r_java" > "$OUT/res/_app/values/public.xml"
fi
pkgs=() resargs=(-S "$OUT/res/_app")
for d in "$AARS"/main/*/ "$AARS"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    name=$(basename "$d")
    cp -r "$d/res" "$OUT/res/$name"
    resargs+=(-S "$OUT/res/$name")
  fi
done
# aapt v1 only knows framework-res.apk of Android 10 (API 29): drop references to android:
# attributes added later (lStar: API 31), which androidx.core's color state lists use.
grep -rlE 'android:lStar' "$OUT/res" | xargs -r sed -i -E \
  -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's/ android:lStar="[^"]*"//g'
# resource dirs for API 30+ (values-v31 etc.) may reference android: resources that API 29's
# framework-res.apk lacks (@android:color/system_neutral1_*): drop them; values/ keeps a default
find "$OUT/res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
# aapt2-only syntax in values: <id name="x"/> is <item type="id" name="x"/> for aapt v1
grep -rlE '<id name=' "$OUT/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# merged manifest for Robolectric: the app's, plus the ComponentActivity that
# androidx.compose.ui:ui-test-manifest contributes (createComposeRule needs it)
manifest=$OUT/AndroidManifest.xml
cp "$BASE/src/main/AndroidManifest.xml" "$manifest"
if ls -d "$AARS"/test/*.ui-test-manifest-*/ >/dev/null 2>&1; then
  sed -i 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' "$manifest"
fi
IFS=: extra="${pkgs[*]}"; unset IFS
mkdir -p "$OUT/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${resargs[@]}" -A "$OUT/assets" -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# the app's R is hand-written: check its ids against aapt's table, then drop aapt's copy
if [ -f "$app_r_java" ]; then
  awk -v rtxt="$OUT/R.txt" '
    BEGIN { while ((getline l < rtxt) > 0) { split(l, f, " "); id[f[2] "." f[3]] = tolower(f[4]) } }
    /static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
    /static (final )?int [A-Za-z0-9_]+ *= *0x/ {
      match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /0x[0-9a-fA-F]+/); v = tolower(substr($0, RSTART, RLENGTH))
      if (id[type "." n] != v) { printf "R.java %s.%s = %s but resources.arsc has %s\n", type, n, v, id[type "." n]; bad = 1 }
    }
    END { exit bad }' "$app_r_java"
  rm -f "$GEN/${APP_PKG//.//}/R.java"
fi

# every symbol an AAR's R.txt promises should exist; the stripped android:lStar styleable entry
# is aliased to the app-namespace lStar entry of the same styleable (androidx.core reads either)
find "$GEN" -name R.java | while read -r r; do
  grep -q 'ColorStateListItem_android_lStar' "$r" && continue
  v=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$r" | head -1)
  [ -n "$v" ] && sed -i "0,/class styleable *{/s//&\n        public static final int ColorStateListItem_android_lStar = $v;/" "$r"
done
missing=$(cat "$AARS"/*/*/R.txt 2>/dev/null | awk '{print $2" "$3}' | sort -u |
  comm -23 - <(awk '{print $2" "$3}' "$OUT/R.txt" | sort -u) | grep -v 'styleable ColorStateListItem_android_lStar' | tr '\n' ',' || true)
[ -z "$missing" ] || echo "android-resources: WARNING symbols named in AAR R.txt but not in resources.arsc: $missing"

cfg=$TARGET/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$OUT/assets
android_custom_package=$APP_PKG
EOF
echo "android-resources: ${#pkgs[@]} library packages, $(( $(ls "$OUT/res" | wc -l) - 1 )) AAR res dirs -> $OUT/resources.ap_"
