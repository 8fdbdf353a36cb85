#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks every AAR that Maven resolved (lists written by dependency:build-classpath) and puts its classes.jar and
   libs/*.jar contents into the class output (test-only AARs into the test class output).
2. Rewrites the AARs' res folders so that Debian's aapt (API 29 framework) reads them, then runs aapt over the app's
   res and every library's res: R.java for the app and for every library package, and the resource APK that
   Robolectric loads (com/android/tools/test_config.properties names it). R is compiled here with javac.
3. Copies src/main/java and every stubs/*/java tree, less the files listed in build/excluded-sources.txt, into the
   source folder that kotlinc and javac compile.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(base, 'target')
classes, test_classes = os.path.join(out, 'classes'), os.path.join(out, 'test-classes')
# library and R classes are kept apart and copied into the class outputs on every build, so that no class of an
# earlier build of the project's own sources is left behind
lib_classes, lib_test_classes = os.path.join(out, 'lib-classes'), os.path.join(out, 'lib-test-classes')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')
RES = os.path.join(base, 'src/main/res')


def read_list(name):
    path = os.path.join(out, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith('.aar')]


def unpack(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(out, 'aar', name)
    if not os.path.exists(os.path.join(dest, '.done')):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        rewrite_res(os.path.join(dest, 'res'))
        open(os.path.join(dest, '.done'), 'w').close()
    jars = [os.path.join(dest, 'classes.jar')]
    libs = os.path.join(dest, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class') or entry.endswith('.kotlin_module') or not entry.endswith('/') and not entry.startswith('META-INF/'):
                        target = os.path.join(dest_classes, entry)
                        if not os.path.exists(target):
                            os.makedirs(os.path.dirname(target), exist_ok=True)
                            with open(target, 'wb') as f:
                                f.write(z.read(entry))
    return dest


def rewrite_res(res):
    """Makes newer AAR resources readable for Debian's aapt."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        if re.search(r'-v3[0-9]', folder):
            shutil.rmtree(os.path.join(res, folder))
    macros, fractions = {}, set()
    files = []
    for root, _, names in os.walk(res):
        files += [os.path.join(root, n) for n in names if n.endswith('.xml')]
    for path in files:
        text = open(path, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
        fractions.update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text))
    for path in files:
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
        new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        new = new.replace('="@id/', '="@+id/')
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', new)
        new = re.sub(r'@dimen/([A-Za-z0-9_.]+)', lambda m: '@fraction/' + m.group(1) if m.group(1) in fractions else m.group(0), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def tree_hash(paths):
    h = hashlib.sha1()
    for top in paths:
        if os.path.isfile(top):
            h.update(top.encode()); h.update(open(top, 'rb').read())
            continue
        for root, dirs, names in os.walk(top):
            dirs.sort()
            for n in sorted(names):
                p = os.path.join(root, n)
                h.update(p.encode()); h.update(open(p, 'rb').read())
    return h.hexdigest()


def run_aapt(aar_dirs):
    gen = os.path.join(out, 'generated-sources', 'r')
    res_dirs = [RES] + [os.path.join(d, 'res') for d in aar_dirs if os.path.isdir(os.path.join(d, 'res'))]
    packages = []
    for d in aar_dirs:
        m = os.path.join(d, 'AndroidManifest.xml')
        if os.path.exists(m):
            pkg = re.search(r'package="([^"]+)"', open(m, encoding='utf-8').read())
            if pkg and pkg.group(1) not in packages and pkg.group(1) != 'com.quabero.androidclient':
                packages.append(pkg.group(1))
    stamp = os.path.join(out, 'aapt.stamp')
    digest = tree_hash([RES, MANIFEST]) + ':'.join(res_dirs)
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(os.path.join(lib_classes, 'com/quabero/androidclient/R.class')):
        return
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', os.path.join(out, 'resources.ap_')]
    if subprocess.run(cmd).returncode != 0:
        sys.exit('aapt failed: see its errors above')
    sources = [os.path.join(r, n) for r, _, ns in os.walk(gen) for n in ns if n.endswith('.java')]
    listing = os.path.join(out, 'r-sources.txt')
    open(listing, 'w').write('\n'.join(sources))
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', lib_classes, '@' + listing], check=True)
    open(stamp, 'w').write(digest)


def copy_sources():
    src = os.path.join(out, 'src')
    excluded = set()
    listing = os.path.join(base, 'build/excluded-sources.txt')
    if os.path.exists(listing):
        excluded = {l.strip() for l in open(listing) if l.strip() and not l.startswith('#')}
    roots = [os.path.join(base, 'src/main/java')]
    stubs = os.path.join(base, 'stubs')
    if os.path.isdir(stubs):
        roots += [os.path.join(stubs, d, 'java') for d in sorted(os.listdir(stubs)) if os.path.isdir(os.path.join(stubs, d, 'java'))]
    wanted = {}
    for root in roots:
        for r, _, names in os.walk(root):
            for n in names:
                rel = os.path.relpath(os.path.join(r, n), root)
                if (n.endswith('.kt') or n.endswith('.java')) and rel not in excluded:
                    wanted[rel] = os.path.join(r, n)
    for r, _, names in os.walk(src):
        for n in names:
            rel = os.path.relpath(os.path.join(r, n), src)
            if rel not in wanted:
                os.remove(os.path.join(r, n))
    for rel, path in wanted.items():
        target = os.path.join(src, rel)
        if not os.path.exists(target) or open(target, 'rb').read() != open(path, 'rb').read():
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copyfile(path, target)


def main():
    os.makedirs(lib_classes, exist_ok=True)
    os.makedirs(lib_test_classes, exist_ok=True)
    main_aars = read_list('aars-main.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    dirs = [unpack(a, lib_classes) for a in main_aars]
    for a in test_aars:
        unpack(a, lib_test_classes)
    run_aapt(dirs)
    for lib, target in ((lib_classes, classes), (lib_test_classes, test_classes)):
        shutil.rmtree(target, ignore_errors=True)
        shutil.copytree(lib, target, copy_function=os.link)
    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quabero.androidclient\n'
                            % (MANIFEST, os.path.join(out, 'resources.ap_')))
    copy_sources()


if __name__ == '__main__':
    main()
