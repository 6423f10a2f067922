#!/usr/bin/env python3
"""Pre-step of the Maven build (run before `mvn`): Maven can't put an AAR on a class path.

1. Reads the dependency graph of pom.xml (dependency:tree needs only POMs).
2. Writes target/deps/pom.xml, the parent of pom.xml: every node declared directly, one version
   per artifact, at its widest scope.
3. Downloads every AAR-packaged node and writes its classes.jar as <a>-<v>.jar into the file://
   repository target/aar-repo that pom.xml declares.
4. Links the AARs' resources and src/main/res with aapt2: the libraries' R classes go to
   target/generated-sources/r, the app's resources to target/resources.ap_, and Robolectric's
   test_config.properties names them.
"""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
M2 = os.path.join(os.path.expanduser("~"), ".m2", "repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
NS = "{http://maven.apache.org/POM/4.0.0}"
# One version for each family, whatever version the POMs name.
FAMILY = {"androidx.lifecycle": "2.9.0", "androidx.savedstate": "1.3.0", "androidx.activity": "1.10.1",
          "androidx.navigation": "2.8.6", "org.robolectric:nativeruntime-dist-compat": "1.0.19",
          "org.jetbrains.kotlin:kotlin-stdlib": "2.1.20", "androidx.collection": "1.4.4",
          "androidx.annotation:annotation": "1.8.1", "androidx.annotation:annotation-jvm": "1.8.1",
          "androidx.core:core": "1.13.0", "androidx.core:core-ktx": "1.13.0"}
for g in ("ui", "runtime", "foundation", "animation", "material"):
    FAMILY["androidx.compose." + g] = "1.7.6"


def mvn(*args, cwd=ROOT):
    r = subprocess.run(["mvn", "-B", "-q", *args], cwd=cwd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(r.stdout[-4000:] + r.stderr[-2000:])


def dep(g, a, v, scope=None, typ=None, excl=False):
    return (f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            + (f"<type>{typ}</type>" if typ else "") + (f"<scope>{scope}</scope>" if scope else "")
            + ("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
               if excl else "") + "</dependency>\n")


def write_pom(path, body, artifact="callenia-deps"):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                f'<groupId>org.callenia</groupId><artifactId>{artifact}</artifactId><version>1</version>'
                f'<packaging>pom</packaging>\n{body}</project>\n')


def vkey(v):
    return [(0, int(x), "") if x.isdigit() else (1, 0, x) for x in re.split(r"[.-]", v)]


def graph():
    out = os.path.join(T, "deps", "tree.txt")
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-DoutputFile=" + out)
    nodes = {}
    for line in open(out).read().splitlines()[1:]:
        g, a, _typ, v, scope = re.sub(r"^[|+\\\- ]*", "", line).split(":")[:5]
        nodes.setdefault((g, a), []).append((v, scope))
    return nodes


def pom_packaging(g, a, v):
    pom = os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")
    p = ET.parse(pom).getroot().find(NS + "packaging")
    return p.text if p is not None else "jar"


def main():
    write_pom(os.path.join(T, "deps", "pom.xml"), "")
    chosen = {}
    for (g, a), seen in graph().items():
        v = FAMILY.get(f"{g}:{a}") or FAMILY.get(g) or max((s[0] for s in seen), key=vkey)
        scopes = {s[1] for s in seen}
        scope = "provided" if scopes == {"provided"} else "test" if scopes == {"test"} else "compile"
        chosen[(g, a)] = (v, scope)
    managed = "".join(dep(g, a, v, typ=t) for (g, a), (v, _) in sorted(chosen.items()) for t in ("jar", "aar"))
    direct = "".join(dep(g, a, v, s) for (g, a), (v, s) in sorted(chosen.items()))
    write_pom(os.path.join(T, "deps", "pom.xml"),
              f"<dependencyManagement><dependencies>{managed}</dependencies></dependencyManagement>"
              f"<dependencies>{direct}</dependencies>")
    graph()  # fetches the POMs of the chosen versions

    aars = [(g, a, v) for (g, a), (v, _) in sorted(chosen.items()) if pom_packaging(g, a, v) == "aar"]
    fetch = os.path.join(T, "deps", "fetch")
    write_pom(os.path.join(fetch, "pom.xml"),
              "<dependencies>" + "".join(dep(g, a, v, typ="aar", excl=True) for g, a, v in aars) + "</dependencies>",
              "callenia-aars")
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
        "-DoutputDirectory=" + os.path.join(T, "aars"), cwd=fetch)

    res_zips, packages = [], []
    for g, a, v in aars:
        aar = zipfile.ZipFile(os.path.join(T, "aars", f"{a}-{v}.aar"))
        jar_dir = os.path.join(T, "aar-repo", *g.split("."), a, v)
        os.makedirs(jar_dir, exist_ok=True)
        jar = os.path.join(jar_dir, f"{a}-{v}.jar")
        if "classes.jar" in aar.namelist():
            with open(jar, "wb") as f:
                f.write(aar.read("classes.jar"))
        else:  # a Kotlin multiplatform root publishes no classes
            zipfile.ZipFile(jar, "w").writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        lib = os.path.join(T, "aar-res", f"{g}.{a}")
        shutil.rmtree(lib, ignore_errors=True)
        for n in res:
            aar.extract(n, lib)
            if n.endswith(".xml"):  # API 29's aapt2 knows no android:lStar
                p = os.path.join(lib, n)
                lines = open(p, encoding="utf-8").read().splitlines(True)
                open(p, "w", encoding="utf-8").write("".join(l for l in lines if "android:lStar" not in l))
        res_zips.append(aapt2_compile(os.path.join(lib, "res"), f"{g}.{a}"))
        if aar.read("R.txt").strip() if "R.txt" in aar.namelist() else False:
            packages.append(ET.fromstring(aar.read("AndroidManifest.xml")).get("package"))

    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    app = aapt2_compile(os.path.join(ROOT, "src", "main", "res"), "app")
    apk = os.path.join(T, "resources.ap_")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt2", "link", "-o", apk, "-I", FRAMEWORK, "--manifest", manifest, "--auto-add-overlay",
           "--java", gen, "--extra-packages", ":".join(packages)]
    for z in res_zips + [app]:
        cmd += ["-R", z]
    subprocess.run(cmd, check=True)
    # src/main/java holds the app's own R, with the same ids (res/values/public.xml pins them).
    os.remove(os.path.join(gen, "org", "callenia", "callenia_mobile", "R.java"))

    conf = os.path.join(T, "generated-test-config", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                "android_custom_package=org.callenia.callenia_mobile\n")


def aapt2_compile(res_dir, name):
    out = os.path.join(T, "aar-res", name + ".zip")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    subprocess.run(["aapt2", "compile", "--dir", res_dir, "-o", out], check=True)
    return out


if __name__ == "__main__":
    main()
