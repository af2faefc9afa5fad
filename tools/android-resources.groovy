// Build step for plain Maven (run by gmavenplus at generate-sources): puts each AAR's classes.jar on
// the class paths, compiles and links the app's and the AARs' resources with aapt2 against Debian's
// framework-res.apk, writes an R class per AAR package with the linked ids, and tells Robolectric
// where the manifest and the linked resources are.
import java.util.zip.ZipFile

def target = new File(project.build.directory, 'android')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')

def run = { List<String> cmd ->
    def proc = cmd.execute()
    def err = new StringBuffer()
    proc.consumeProcessErrorStream(err)
    proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed: $err")
}

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def flats = []
def libraryNames = [:].withDefault { new LinkedHashSet<String>() }
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aar/${aar.groupId}-${aar.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(aar.file, dir)
    def classes = new File(dir, 'classes.jar')
    aar.file = classes
    aar.artifactHandler.addedToClasspath = true

    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def symbols = new File(dir, 'R.txt')
    if (symbols.exists()) symbols.eachLine { line ->
        def parts = line.split(' ')
        if (parts.length >= 3) libraryNames[pkg] << "${parts[1]} ${parts[2]}".toString()
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        // framework-res.apk is API 29: drop folders for API 30 and newer, and the lStar attribute.
        def filtered = new File(target, "res/${aar.groupId}-${aar.artifactId}")
        filtered.deleteDir()
        res.eachDir { folder ->
            def version = (folder.name =~ /-v(\d+)/)
            if (version.find() && version.group(1).toInteger() >= 30) return
            def out = new File(filtered, folder.name)
            out.mkdirs()
            folder.eachFile { f ->
                def copy = new File(out, f.name)
                if (f.name.endsWith('.xml')) copy.text = f.text.replaceAll(/\s*android:lStar="[^"]*"|<attr name="android:lStar"\/>/, '')
                else copy.bytes = f.bytes
            }
        }
        def flat = new File(target, "flat/${aar.groupId}-${aar.artifactId}.zip")
        flat.parentFile.mkdirs()
        run(['aapt2', 'compile', '--dir', filtered.path, '-o', flat.path])
        flats << flat
    }
}

def appFlat = new File(target, 'flat/app.zip')
appFlat.parentFile.mkdirs()
run(['aapt2', 'compile', '--dir', new File(project.basedir, 'src/main/res').path, '-o', appFlat.path])
flats << appFlat

def apk = new File(target, 'resources.ap_')
def linkedSymbols = new File(target, 'R.txt')
def link = ['aapt2', 'link', '-o', apk.path, '-I', frameworkRes, '--manifest', manifest.path,
            '--auto-add-overlay', '--no-version-vectors', '--output-text-symbols', linkedSymbols.path,
            '--min-sdk-version', '23', '--target-sdk-version', '35']
flats.each { link += ['-R', it.path] }
run(link)

// The app's own R is the hand-written src/main/java/com/privivel/app/R.java (ids pinned by public.xml).
def linked = [:]
linkedSymbols.eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) linked["${m.group(2)} ${m.group(3)}".toString()] = [m.group(1), m.group(4)]
}
def generated = new File(project.build.directory, 'generated-sources/android-r')
libraryNames.each { pkg, names ->
    if (pkg == 'com.privivel.app') return
    def byType = names.findAll { linked[it] }.groupBy { it.split(' ')[0] }
    def src = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    byType.each { type, entries ->
        src << "  public static final class $type {\n"
        entries.each { key ->
            def (javaType, value) = linked[key]
            src << "    public static final $javaType ${key.split(' ')[1]} = $value;\n"
        }
        src << "  }\n"
    }
    src << "}\n"
    def file = new File(generated, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = src.toString()
}
project.addCompileSourceRoot(generated.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.privivel.app\n"
