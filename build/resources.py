#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (there is no Android SDK here).

Unpacks each AAR that dependency:copy-dependencies put in target/aars: its classes go into
target/classes, its res and manifest package feed Debian's aapt, which compiles them with
src/main/res into target/resources.ap_ and writes the library R classes. Robolectric reads that
apk through target/test-classes/com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
ANDROID = '{http://schemas.android.com/apk/res/android}'
LSTAR = '0x01010647'  # android:lStar, missing from Debian's API 29 framework-res.apk

shutil.rmtree(f'{T}/aar', ignore_errors=True)
shutil.rmtree(f'{T}/generated-sources/r', ignore_errors=True)
for d in ('classes', 'test-classes/com/android/tools', 'generated-sources/r'):
    os.makedirs(f'{T}/{d}', exist_ok=True)

res_dirs, packages, activities = [], [], []
for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
    out = f'{T}/aar/{os.path.basename(aar)[:-4]}'
    zipfile.ZipFile(aar).extractall(out)
    for jar in glob.glob(f'{out}/classes.jar') + glob.glob(f'{out}/libs/*.jar'):
        zipfile.ZipFile(jar).extractall(f'{T}/classes')
    manifest = open(f'{out}/AndroidManifest.xml', encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    activities += re.findall(r'<activity\b[^>]*?/>|<activity\b.*?</activity>', manifest, re.S)
    if os.path.isdir(f'{out}/res'):
        for values in glob.glob(f'{out}/res/values*/*.xml'):
            text = open(values, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
            if fixed != text:
                open(values, 'w', encoding='utf-8').write(fixed)
        res_dirs.append(f'{out}/res')

app_manifest = open('src/main/AndroidManifest.xml', encoding='utf-8').read()
merged = app_manifest.replace('</application>', '\n'.join(activities) + '\n    </application>')
# android:dataExtractionRules (API 31) is unknown to the API 29 framework-res.apk as well.
merged = re.sub(r'\s*android:dataExtractionRules="[^"]*"', '', merged)
open(f'{T}/AndroidManifest.xml', 'w', encoding='utf-8').write(merged)

args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
        '-M', f'{T}/AndroidManifest.xml', '-I', '/usr/share/android-framework-res/framework-res.apk']
for d in res_dirs + ['src/main/res']:
    args += ['-S', d]
args += ['-J', f'{T}/generated-sources/r', '--extra-packages', ':'.join(sorted(set(packages))),
         '-F', f'{T}/resources.ap_']
subprocess.run(args, check=True)
os.remove(f'{T}/generated-sources/r/com/syroro/app/R.java')  # the hand-written R.java stays

# Put android:lStar back into ColorStateListItem, after android:alpha, and shift the later indices.
for r in glob.glob(f'{T}/generated-sources/r/**/R.java', recursive=True):
    text = open(r, encoding='utf-8').read()
    m = re.search(r'ColorStateListItem = \{([^}]*)\}', text)
    if not m or LSTAR in m.group(1):
        continue
    ids = [i.strip() for i in m.group(1).split(',') if i.strip()]
    at = sum(1 for i in ids if int(i, 16) < int(LSTAR, 16))
    ids.insert(at, LSTAR)
    text = re.sub(r'(ColorStateListItem_\w+ = )(\d+)',
                  lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= at)), text)
    text = text.replace(m.group(0), 'ColorStateListItem = {' + ', '.join(ids) + '};\n'
                        f'        public static int ColorStateListItem_android_lStar = {at}')
    open(r, 'w', encoding='utf-8').write(text)

with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(T)}/AndroidManifest.xml\n'
            f'android_resource_apk={os.path.abspath(T)}/resources.ap_\n'
            'android_custom_package=com.syroro.app\n')
