#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources), after dependency:build-classpath
# has listed every AAR of the resolved dependency tree in "$t/aars.txt".
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes, where javac, surefire
#     and Robolectric find them (Maven puts no AAR on a class path);
#  2. merges the AARs' manifest entries into target/AndroidManifest.xml (a small stand-in for
#     Gradle's manifest merger);
#  3. compiles src/main/res plus every AAR's res/ (and all assets/) with aapt into
#     target/resources.ap_, and writes R.java for the app and for every library package
#     into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}   # the build folder
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes"
res=(-S src/main/res) pkgs=() manifests=() n=0
IFS=: read -r -a aars < "$t/aars.txt" || true   # the file has no newline at its end
for aar in "${aars[@]}"; do
  n=$((n + 1)); d=$t/aar/$n-$(basename "$aar" .aar)   # numbered: two groups may share a file name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only forms that aapt v1 rejects: <id name=".."/>, and a format= on an android: attr in a styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # aapt2 lets a layout refer to an id declared further down (@id/x); aapt v1 wants @+id/x
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  manifests+=("$d/AndroidManifest.xml")
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/assets/"; fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$t/assets/"; fi

python3 - "$t/AndroidManifest.xml" src/main/AndroidManifest.xml "${manifests[@]}" <<'EOF_PY'
import copy, sys, xml.etree.ElementTree as ET
A, TOOLS = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
out, app_manifest, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
app = ET.parse(app_manifest).getroot()
pkg, application = app.get('package'), app.find('application')
key = lambda e: (e.tag, e.get(A + 'name'))
for path in libs:
    lib = ET.fromstring(open(path, encoding='utf-8').read().replace('${applicationId}', pkg))
    for e in lib.iter():
        for k in [k for k in e.attrib if k.startswith(TOOLS)]: del e.attrib[k]
    lib_app = lib.find('application')
    for parent, children in ((app, [c for c in lib if c.tag in ('uses-permission', 'permission', 'uses-feature')]),
                             (application, list(lib_app) if lib_app is not None else [])):
        for c in children:
            same = [x for x in parent if key(x) == key(c)]
            if not same:
                parent.append(copy.deepcopy(c))
            else:  # declared twice (e.g. ComponentDiscoveryService): keep one, merge its meta-data
                have = {key(x) for x in same[0]}
                same[0].extend(copy.deepcopy(x) for x in c if key(x) not in have)
ET.ElementTree(app).write(out, encoding='utf-8', xml_declaration=True)
EOF_PY

aapt package -f -m --auto-add-overlay \
  -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
