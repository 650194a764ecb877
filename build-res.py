#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied, makes R and the resource package with Debian's aapt.

Usage: build-res.py <project dir> <build dir>
- main AARs (<build>/aar/main): classes.jar into <build>/classes, res/ handed to aapt;
- test-only AARs (<build>/aar/test): classes.jar into <build>/test-aar-classes (on surefire's class path,
  outside test-classes so that surefire does not scan them for tests);
- R for jalvavio.xtsb and, with the same ids, com.jalvavio.appmoudle and every AAR's package;
- <build>/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar_dir, classes_dir, res_root):
    packages, res_dirs = [], []
    if not os.path.isdir(aar_dir):
        return packages, res_dirs
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            names = aar.namelist()
            if "classes.jar" in names:
                jar_path = os.path.join(res_root, name + ".classes.jar")
                with open(jar_path, "wb") as out:
                    out.write(aar.read("classes.jar"))
                with zipfile.ZipFile(jar_path) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class"):
                            jar.extract(entry, classes_dir)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_entries = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res_entries:
                target = os.path.join(res_root, name)
                for entry in res_entries:
                    aar.extract(entry, target)
                res_dirs.append(os.path.join(target, "res"))
                packages.append(package)
    return packages, res_dirs


def main():
    project, build = sys.argv[1], sys.argv[2]
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    res_root = os.path.join(build, "aar-res")
    for d in (classes, test_classes, res_root):
        os.makedirs(d, exist_ok=True)
    packages, res_dirs = unpack(os.path.join(build, "aar", "main"), classes, res_root)
    test_aar_classes = os.path.join(build, "test-aar-classes")
    os.makedirs(test_aar_classes, exist_ok=True)
    unpack(os.path.join(build, "aar", "test"), test_aar_classes, res_root)

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    r_dir = os.path.join(build, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    resource_apk = os.path.join(build, "xtsb.ap_")
    extra = ["com.jalvavio.appmoudle"] + sorted(set(packages))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(project, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", os.path.join(project, "src", "main", "assets")] if os.path.isdir(
        os.path.join(project, "src", "main", "assets")) else []
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", resource_apk, "--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        f.write("android_resource_apk=%s\n" % os.path.abspath(resource_apk))
        f.write("android_custom_package=jalvavio.xtsb\n")


if __name__ == "__main__":
    main()
