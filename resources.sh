# Run by Maven: AAR classes, R and res.apk (aapt) for Robolectric.
set -e
cd target
for aar in aar/*/*.aar; do unzip -qo "$aar" -d "${aar%/*}"; done
sed -i 's/<id /<item type="id" /' aar/*/res/values*/*.xml
for jar in aar/*/classes.jar; do unzip -qo "$jar" -d classes; done
mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -J r -F res.apk \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(printf -- '-S %s ' aar/*/res) \
    --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
javac -nowarn -d classes $(find r -name '*.java')
echo "android_resource_apk=$PWD/res.apk" > classes/com/android/tools/test_config.properties
