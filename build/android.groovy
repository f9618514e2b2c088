// Runs in phase initialize (gmavenplus execute, test-scope resolution done):
// 1. every resolved AAR -> its classes.jar replaces it in project.resolvedArtifacts (compile/test classpath, surefire)
// 2. AAR res/ + src/main/res -> aapt (Debian aapt1 + framework-res.apk) -> target/aapt/resources.ap_ and
//    R.java for the app and every AAR package that has an R.txt (added as a compile source root)
// 3. com/android/tools/test_config.properties for Robolectric (binary resources)
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory), base = project.basedir
def out = new File(target, 'aar'); out.mkdirs()
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
// aapt1 (Android 10) lacks the <id/> shorthand and API 31's android:lStar
def fix = { String s -> s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                         .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '').replaceAll(/ android:lStar="[^"]*"/, '') }
def resDirs = [], pkgs = [], artifacts = new LinkedHashSet()
project.artifacts.each { a ->
  if (a.type != 'aar') { artifacts << a; return }
  def dir = new File(out, "${a.groupId}_${a.artifactId}-${a.version}")
  def jar = new File(dir.path + '.jar')
  new ZipFile(a.file).withCloseable { z ->
    z.entries().findAll { !it.directory }.each { e ->
      def bytes = z.getInputStream(e).bytes
      if (e.name == 'classes.jar') jar.bytes = bytes
      else if (e.name == 'AndroidManifest.xml' && z.getEntry('R.txt')?.size > 0)
        pkgs << (new String(bytes, 'UTF-8') =~ /package="([^"]+)"/)[0][1]
      else if (e.name.startsWith('res/')) {
        def f = new File(dir, e.name); f.parentFile.mkdirs()
        f.bytes = e.name.endsWith('.xml') ? fix(new String(bytes, 'UTF-8')).getBytes('UTF-8') : bytes
      }
    }
  }
  if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res').path
  if (!jar.exists()) return
  def j = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', a.classifier, handler)
  j.file = jar; j.dependencyTrail = a.dependencyTrail; artifacts << j
}
project.resolvedArtifacts = artifacts

// Robolectric (binary mode) reads activities from the manifest compiled into the resource apk, so a test manifest
// (main + test-only activities), if present, is the one given to aapt
def manifest = new File(base, 'src/main/AndroidManifest.xml')
if (!manifest.exists()) return
def testManifest = new File(base, 'src/test/AndroidManifest.xml')
def aapt = new File(target, 'aapt'), gen = new File(target, 'generated-sources/aapt'), assets = new File(base, 'src/main/assets')
gen.mkdirs(); aapt.mkdirs()
if (!assets.isDirectory()) { assets = new File(aapt, 'assets'); assets.mkdirs() }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', (testManifest.exists() ? testManifest : manifest).path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', new File(aapt, 'resources.ap_').path,
           '-J', gen.path, '-A', assets.path]
if (new File(base, 'src/main/res').isDirectory()) cmd += ['-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it] }
if (pkgs) cmd += ['--extra-packages', pkgs.unique().join(':')]
def p = cmd.execute(); p.waitForProcessOutput(System.out, System.err)
if (p.exitValue() != 0) throw new RuntimeException("aapt failed: ${cmd.join(' ')}")
// src/main/java holds the app's own R.java, with the ids that res/values/public.xml pins
new File(gen, 'com/fendatra/novel/R.java').delete()
project.addCompileSourceRoot(gen.path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${(testManifest.exists() ? testManifest : manifest).path}
android_merged_assets=${assets.path}
android_resource_apk=${new File(aapt, 'resources.ap_').path}
android_custom_package=${(manifest.text =~ /package="([^"]+)"/)[0][1]}
"""
