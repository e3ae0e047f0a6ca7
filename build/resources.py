#!/usr/bin/env python3
"""Build step: puts each AAR's classes on the class path, links the app's and the AARs' res/
with Debian's aapt into the resource apk Robolectric reads, and writes R for the AAR packages.
The app's own R stays src/main/java/com/garnevel/app/R.java (its ids are pinned by public.xml).
Usage: resources.py <project dir> <target dir> <framework-res.apk>"""
import os, re, shutil, subprocess, sys, zipfile

project, target, framework = sys.argv[1:4]
TEST_ONLY = ("monitor-", "espresso-idling-resource-")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z, z.open("classes.jar") as jar_file:
        tmp = os.path.join(target, "classes.tmp.jar")
        with open(tmp, "wb") as out:
            shutil.copyfileobj(jar_file, out)
    with zipfile.ZipFile(tmp) as jar:
        for entry in jar.namelist():
            # META-INF/*.kotlin_module lets Kotlin find the libraries' top-level functions.
            keep = not entry.startswith("META-INF/") or entry.endswith(".kotlin_module")
            if keep and not entry.endswith("/"):
                jar.extract(entry, dest)
    os.remove(tmp)


dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
KNOWN = set(re.findall(r"android:attr/(\w+):", dump))


def for_old_aapt(xml):
    """aapt2's short <id/> tag becomes an item; attributes newer than framework-res are dropped."""
    xml = re.sub(r"<id name=", '<item type="id" name=', xml)
    unknown = lambda m: "" if m.group(1) not in KNOWN else m.group(0)
    xml = re.sub(r'<attr name="android:(\w+)"\s*/>', unknown, xml)
    return re.sub(r'\sandroid:(\w+)="[^"]*"', unknown, xml)


res_dirs, packages = [os.path.join(project, "src/main/res")], []
aar_dir = os.path.join(target, "aar-files")
for name in sorted(os.listdir(aar_dir)):
    aar = os.path.join(aar_dir, name)
    test_only = name.startswith(TEST_ONLY)
    unpack_classes(aar, os.path.join(target, "test-classes" if test_only else "classes"))
    with zipfile.ZipFile(aar) as z:
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if test_only or not res:
            continue
        out = os.path.join(target, "aars", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        for e in res:
            z.extract(e, out)
            if e.endswith(".xml"):
                path = os.path.join(out, e)
                with open(path) as f:
                    xml = f.read()
                with open(path, "w") as f:
                    f.write(for_old_aapt(xml))
        manifest = z.read("AndroidManifest.xml").decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res_dirs.append(os.path.join(out, "res"))

gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(project, "src/main/AndroidManifest.xml"), "-I", framework,
       "-J", gen, "-F", os.path.join(target, "resources.ap_"),
       "--extra-packages", ":".join(packages)]
for d in res_dirs:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)
# The app's R is the committed R.java.
os.remove(os.path.join(gen, "com/garnevel/app/R.java"))

config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % os.path.join(project, "src/main/AndroidManifest.xml"))
    f.write("android_custom_package=com.garnevel.app\n")
