#!/usr/bin/env python3
"""The Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR's classes.jar and libs/*.jar: the app's AARs into target/classes, the test-only
   ones into target/test-classes, so that both class paths hold them.
2. Compiles src/main/res and each AAR's res/ with Debian's aapt2 and links them against framework-res.apk
   into target/resources.ap_, keeping every resource of the committed R.java on its id (--stable-ids).
3. Writes the libraries' R classes (not the app's: R.java is committed) to target/generated-sources/r.
4. Fails, naming the resource, when an R.java resource landed on another id or when an R.x.y used by the
   Java sources has no resource.
5. Writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.bratelio.sleep_detective'

base = sys.argv[1]
target = os.path.join(base, 'target')
res_out = os.path.join(target, 'res')
r_java = os.path.join(base, 'src/main/java', APP_PACKAGE.replace('.', '/'), 'R.java')


def run(*args):
    if subprocess.run(args).returncode != 0:
        sys.exit('%s failed' % ' '.join(args[:2]))


def unpack_aar(aar, classes_dir):
    """Unpacks the AAR's jars into classes_dir; returns (package, res folder or None)."""
    folder = os.path.join(target, 'aar-unpacked', os.path.basename(aar)[:-4])
    if not os.path.isdir(folder):
        zipfile.ZipFile(aar).extractall(folder)
    for jar in [os.path.join(folder, 'classes.jar')] + glob.glob(os.path.join(folder, 'libs', '*.jar')):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(folder, 'res')
    return package, res if os.path.isdir(res) and os.listdir(res) else None


def read_r_java():
    """(type, java name) -> id of every resource in the committed R.java."""
    ids, kind = {}, None
    for line in open(r_java, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+) = (\d+)', line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def resource_names(folder):
    """Names of the values-declared styles in a res folder, keyed by their Java form."""
    names = {}
    for xml in glob.glob(os.path.join(folder, 'values*', '*.xml')):
        for name in re.findall(r'<style\s+name="([^"]+)"', open(xml, encoding='utf-8').read()):
            names[name.replace('.', '_')] = name
    return names


os.makedirs(res_out, exist_ok=True)
main_aars = sorted(glob.glob(os.path.join(target, 'aar/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
libraries = []
for aar in main_aars:
    package, res = unpack_aar(aar, os.path.join(target, 'classes'))
    if res:
        libraries.append((package, res, os.path.basename(aar)[:-4]))
for aar in sorted(glob.glob(os.path.join(target, 'aar/test/*.aar'))):
    if os.path.basename(aar) not in main_names:
        unpack_aar(aar, os.path.join(target, 'test-classes'))

# Compile: each library, then the app (linked last, so that it overrides).
flat = []
for package, res, name in libraries:
    out = os.path.join(res_out, name + '.zip')
    if not os.path.isfile(out):
        run('aapt2', 'compile', '--dir', res, '-o', out)
    flat.append(out)
app_res = os.path.join(base, 'src/main/res')
app_flat = os.path.join(res_out, 'app.zip')
run('aapt2', 'compile', '--dir', app_res, '-o', app_flat)

# Stable ids: every resource of R.java on its own id.
r_ids = read_r_java()
styles = resource_names(app_res)
stable = os.path.join(res_out, 'stable-ids.txt')
with open(stable, 'w') as f:
    for (kind, name), rid in sorted(r_ids.items()):
        real = styles.get(name, name) if kind == 'style' else name
        f.write('%s:%s/%s = 0x%08x\n' % (APP_PACKAGE, kind, real, rid))

# Debian's framework-res.apk is API 29: the link reads a copy of the manifest without the two
# attributes it does not know (Robolectric reads the manifest itself, with them).
manifest = os.path.join(res_out, 'AndroidManifest.xml')
with open(manifest, 'w', encoding='utf-8') as f:
    text = open(os.path.join(base, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
    f.write(re.sub(r'\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"', '', text))

gen = os.path.join(target, 'generated-sources/r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
packages = sorted({p for p, _, _ in libraries})
link = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', manifest,
        '--auto-add-overlay', '--stable-ids', stable, '--non-final-ids',
        '--java', gen, '--custom-package', packages[0], '--extra-packages', ':'.join(packages[1:]),
        '-o', os.path.join(target, 'resources.ap_')]
for f in flat + [app_flat]:
    link += ['-R', f]
run(*link)

# Checks: R.java ids kept, and every R.x.y the Java sources use exists (read from the linked table:
# --emit-ids would also list stable ids that no resource took).
linked = {}
dump = subprocess.run(['aapt2', 'dump', 'resources', os.path.join(target, 'resources.ap_')],
                      capture_output=True, text=True, check=True).stdout
for m in re.finditer(r'resource 0x([0-9a-f]+) (\w+)/(\S+)', dump):
    linked[(m.group(2), re.sub(r'[.:]', '_', m.group(3)))] = int(m.group(1), 16)
errors = []
for key, rid in sorted(r_ids.items()):
    if key in linked and linked[key] != rid:
        errors.append('R.%s.%s landed on 0x%08x, R.java gives 0x%08x' % (key + (linked[key], rid)))
for source in glob.glob(os.path.join(base, 'src/main/java/**/*.java'), recursive=True):
    if source == r_java:
        continue
    text = open(source, encoding='utf-8').read()
    for kind, name in sorted(set(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))):
        if (kind, name) not in linked:
            errors.append('R.%s.%s (used in %s) has no resource' % (kind, name, os.path.basename(source)))
        elif (kind, name) not in r_ids:
            errors.append('R.%s.%s (used in %s) is not in R.java' % (kind, name, os.path.basename(source)))
if errors:
    sys.exit('Resource check failed:\n  ' + '\n  '.join(errors))

config = os.path.join(target, 'test-classes/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    f.write('android_custom_package=%s\n' % APP_PACKAGE)
