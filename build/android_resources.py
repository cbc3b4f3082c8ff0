#!/usr/bin/env python3
"""Android part of the Maven build (no Android Gradle plugin here).

Usage: android_resources.py PROJECT_DIR TARGET_DIR FRAMEWORK_RES_APK

- unpacks the AARs that maven-dependency-plugin listed (target/aars-main.txt, target/aars-all.txt):
  their classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes);
- compiles each AAR's res/ and src/main/res with Debian's aapt2, adapted to framework-res API 29
  (no -v31+ folders, <macro>s inlined, android:lStar left out of styleables);
- links them into target/resources.ap_ with every id of the committed R.java files kept
  (--stable-ids made from those files), and writes target/R.txt;
- writes an R class for each library package into target/generated-sources/r. The committed R
  classes (the app, androidx.recyclerview, androidx.swiperefreshlayout) are never generated.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.privanex.amicalepolicevalence"
COMMITTED_R = {
    APP_PACKAGE: "src/main/java/com/privanex/amicalepolicevalence/R.java",
    "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java",
    "androidx.swiperefreshlayout": "src/main/java/androidx/swiperefreshlayout/R.java",
}
# android:lStar (API 31) is not in framework-res API 29; core reads it at API >= 31.
LSTAR_ID = 0x01010647
LSTAR_ATTR = re.compile(r'\s*<attr name="android:lStar"\s*/>')
MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_.]+)')
NEW_QUALIFIER = re.compile(r'-v(\d+)$')


def run(command):
    if subprocess.run(command).returncode != 0:
        sys.exit("failed: " + " ".join(command[:2]))


def aar_list(path):
    with open(path) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_classes(aar, dest):
    os.makedirs(dest, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(dest, ".jar")
                with open(jar, "wb") as out:
                    out.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry != "META-INF/MANIFEST.MF":
                            j.extract(entry, dest)
                os.remove(jar)


def adapt_res(src, dest, styleables_without_lstar):
    """Copies res/ for aapt2 against API 29. Returns nothing; records the styleables that lost lStar."""
    macros = {}
    files = []
    for folder in sorted(os.listdir(src)):
        m = NEW_QUALIFIER.search(folder)
        if m and int(m.group(1)) >= 31:
            continue
        for name in sorted(os.listdir(os.path.join(src, folder))):
            with open(os.path.join(src, folder, name), "rb") as f:
                data = f.read()
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                for key, value in MACRO.findall(text):
                    macros[key] = value.strip()
                text = MACRO.sub("", text)
                for styleable in re.findall(r'<declare-styleable name="([^"]+)">(?:(?!</declare-styleable>).)*'
                                            r'<attr name="android:lStar"\s*/>', text, re.S):
                    styleables_without_lstar.add(styleable)
                data = LSTAR_ATTR.sub("", text)
            files.append((folder, name, data))
    for folder, name, data in files:
        if isinstance(data, str):
            while MACRO_REF.search(data):
                data = MACRO_REF.sub(lambda m: macros[m.group(1)], data)
            data = data.encode("utf-8")
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        with open(os.path.join(dest, folder, name), "wb") as f:
            f.write(data)


def stable_ids(project, out):
    """package:type/name = 0x7f... for every field of the committed R classes (styleables aside)."""
    lines = []
    for path in COMMITTED_R.values():
        kind = None
        for line in open(os.path.join(project, path)):
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.match(r'\s*public static int (\w+) = (\d+);', line)
            if m and kind != "styleable":
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                lines.append("%s:%s/%s = 0x%08x" % (APP_PACKAGE, kind, name, int(m.group(2))))
    with open(out, "w") as f:
        f.write("\n".join(lines) + "\n")


def read_symbols(path):
    values, arrays = {}, {}
    for line in open(path):
        parts = line.split(None, 3)
        if parts[0] == "int[]":
            arrays[parts[2]] = [v.strip() for v in parts[3].strip()[1:-1].split(",") if v.strip()]
        else:
            values[(parts[1], parts[2])] = parts[3].strip()
    return values, arrays


def put_back_lstar(values, arrays, styleables):
    for styleable in styleables:
        ids = arrays[styleable]
        at = sum(1 for v in ids if int(v, 16) < LSTAR_ID)
        ids.insert(at, "0x%08x" % LSTAR_ID)
        for key, index in list(values.items()):
            if key[0] == "styleable" and key[1].startswith(styleable + "_") and int(index) >= at:
                values[key] = str(int(index) + 1)
        values[("styleable", styleable + "_android_lStar")] = str(at)


def write_r_class(package, symbols_file, values, arrays, out_dir):
    """Fields of the library's own R.txt, with the linked values (0 where the app has no such resource)."""
    classes = {}
    for line in open(symbols_file):
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        kind, name = parts[1], parts[2]
        if parts[0] == "int[]":
            field = "public static final int[] %s = { %s };" % (name, ", ".join(arrays.get(name, [])))
        else:
            field = "public static final int %s = %s;" % (name, values.get((kind, name), "0"))
        classes.setdefault(kind, []).append(field)
    body = "".join("    public static final class %s {\n%s    }\n" % (kind, "".join("        %s\n" % f for f in fields))
                   for kind, fields in classes.items())
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main(project, target, framework_res):
    main_aars = aar_list(os.path.join(target, "aars-main.txt"))
    test_aars = [a for a in aar_list(os.path.join(target, "aars-all.txt")) if a not in main_aars]
    work = os.path.join(target, "android")
    shutil.rmtree(work, ignore_errors=True)
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(work)

    for aar in test_aars:
        unpack_classes(aar, os.path.join(target, "test-classes"))

    styleables_without_lstar = set()
    flats, libraries = [], []
    for aar in main_aars:
        name = os.path.basename(aar)[:-len(".aar")]
        unpacked = os.path.join(work, "aar", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked)
        unpack_classes(aar, os.path.join(target, "classes"))
        manifest = open(os.path.join(unpacked, "AndroidManifest.xml")).read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        symbols = os.path.join(unpacked, "R.txt")
        if os.path.exists(symbols) and os.path.getsize(symbols) and package not in COMMITTED_R:
            libraries.append((package, symbols))
        res = os.path.join(unpacked, "res")
        if os.path.isdir(res) and os.listdir(res):
            adapted = os.path.join(work, "res", name)
            adapt_res(res, adapted, styleables_without_lstar)
            flat = os.path.join(work, name + ".flata")
            run(["aapt2", "compile", "--dir", adapted, "-o", flat])
            flats.append(flat)

    app_flat = os.path.join(work, "app.flata")
    run(["aapt2", "compile", "--dir", os.path.join(project, "src/main/res"), "-o", app_flat])
    ids = os.path.join(work, "stable-ids.txt")
    stable_ids(project, ids)

    # Later overlays win: the app's resources come last, over the libraries' (which define none twice).
    link = ["aapt2", "link", "-I", framework_res,
            "--manifest", os.path.join(project, "src/main/AndroidManifest.xml"),
            "--auto-add-overlay", "--non-final-ids", "--stable-ids", ids,
            "--output-text-symbols", os.path.join(target, "R.txt"),
            "-o", os.path.join(target, "resources.ap_")]
    for flat in reversed(flats):
        link += ["-R", flat]
    run(link + ["-R", app_flat])

    values, arrays = read_symbols(os.path.join(target, "R.txt"))
    put_back_lstar(values, arrays, styleables_without_lstar)
    for package, symbols in libraries:
        write_r_class(package, symbols, values, arrays, r_dir)


if __name__ == "__main__":
    main(*sys.argv[1:4])
