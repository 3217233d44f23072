#!/usr/bin/env python3
"""Links the app's resources with those of its AARs through Debian's aapt2.

Keeps the ids of the committed R classes (--stable-ids), writes res.apk and the R classes of the
library packages (the committed com.elnovik.R stays the one compiled), and the file through which
Robolectric finds the linked resources and manifest.
Usage: link-res.py REPO APP_TARGET LIBS_TARGET
"""
import os, re, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
repo, target, libs = (os.path.abspath(a) for a in sys.argv[1:4])
out = os.path.join(target, "res")
compiled = os.path.join(out, "compiled")
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(compiled, exist_ok=True)
aars = os.path.join(libs, "aars")


def aapt2(*args):
    subprocess.run(["aapt2", *args], check=True)


# Stable ids from the committed R classes of the app's resources.
ids = {}
for r in ("com/elnovik/R.java", "com/dravovex/riversip/android/R.java"):
    kind = None
    for line in open(os.path.join(repo, "src/main/java", r)):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            ids[f"com.elnovik:{kind}/{name}"] = "0x%08x" % int(m.group(2))
with open(os.path.join(out, "ids.txt"), "w") as f:
    f.writelines(f"{k} = {v}\n" for k, v in sorted(ids.items()))

# Compile each AAR's resources once, and the app's every time.
zips, packages = [], {}
for name in sorted(os.listdir(aars)):
    if name.startswith(("com.android.support_", "android.arch.")):
        continue  # only their classes are used (Glide 3's support Fragment look-up)
    lib = os.path.join(aars, name)
    manifest = open(os.path.join(lib, "AndroidManifest.xml")).read()
    packages[name] = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(lib, "res")
    if not os.path.isdir(res):
        continue
    if name == "androidx.core_core":
        # framework-res.apk (API 29) lacks android:lStar; declare it under a plain name.
        values = os.path.join(res, "values", "values.xml")
        text = open(values).read()
        if "android_lStar" not in text:
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
            text = text.replace('<attr format="float" name="lStar"/>',
                                '<attr format="float" name="lStar"/><attr format="float" name="android_lStar"/>')
            open(values, "w").write(text)
    zip_path = os.path.join(compiled, name + ".zip")
    if not os.path.exists(zip_path):
        aapt2("compile", "--dir", res, "-o", zip_path)
    zips.append(zip_path)
app_zip = os.path.join(compiled, "app.zip")
aapt2("compile", "--dir", os.path.join(repo, "src/main/res"), "-o", app_zip)

manifest = os.path.join(repo, "src/main/AndroidManifest.xml")
apk = os.path.join(out, "res.apk")
symbols = os.path.join(out, "R.txt")
assets = os.path.join(repo, "src/main/assets")
aapt2("link", "-I", FRAMEWORK, "--manifest", manifest, "-o", apk, "--auto-add-overlay",
      "--stable-ids", os.path.join(out, "ids.txt"), "--output-text-symbols", symbols,
      *(["-A", assets] if os.path.isdir(assets) else []), *zips, app_zip)

# R classes of the library packages: each library's own names, with the linked values.
values = {}
for line in open(symbols):
    m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line.strip())
    values[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
for name, package in packages.items():
    rtxt = os.path.join(aars, name, "R.txt")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    classes = {}
    for line in open(rtxt):
        m = re.match(r"int(?:\[\])? (\w+) (\w+) ", line.strip())
        if m and (m.group(1), m.group(2)) in values:
            java_type, value = values[(m.group(1), m.group(2))]
            classes.setdefault(m.group(1), []).append(
                f"        public static {java_type} {m.group(2)} = {value.replace('{', 'new int[] {')};\n")
    path = os.path.join(gen, package.replace(".", "/"))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for kind, fields in sorted(classes.items()):
            f.write(f"    public static final class {kind} {{\n{''.join(fields)}    }}\n")
        f.write("}\n")

# Robolectric's binary resources.
tools = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            "android_custom_package=com.elnovik\n")
