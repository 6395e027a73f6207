// Adds the pom's AARs as Gradle would, with R classes, and packs the apk that Robolectric reads.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.artifact.DefaultArtifact

def system = session.container.lookup(org.eclipse.aether.RepositorySystem)
def repoSession = new org.eclipse.aether.DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def fetch = { system.resolveArtifact(repoSession, new org.eclipse.aether.resolution.ArtifactRequest(new DefaultArtifact(it), repos, null)).artifact.file }
def target = project.build.directory
new File(target, 'r').mkdirs()
assert ('aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk '
  + "-F $target/app.apk -J $target/r --output-text-symbols $target").execute(null, project.basedir).waitFor() == 0
def ids = [:]
new File(target, 'R.txt').eachLine { def (kind, type, name, id) = it.split(' '); ids[type + '/' + name] = Integer.decode(id) }

def best = [:], seen = [] as Set, walk
walk = { node ->
  def a = node.artifact, key = "$a.groupId:$a.artifactId"
  if (!best[key] || new ComparableVersion(a.version) > new ComparableVersion(best[key].version)) best[key] = a
  if (seen.add(node)) node.children.each(walk)
}
def roots = project.properties.aars.split().collect { new org.eclipse.aether.graph.Dependency(new DefaultArtifact(it), 'compile') }
system.collectDependencies(repoSession, new org.eclipse.aether.collection.CollectRequest(roots, null, repos)).root.children.each(walk)
// A multiplatform root or an older one-piece artifact would shadow its -android or -jvm classes.
best.keySet().removeAll(best.keySet().findAll { best["$it-android"] || best["$it-jvm"] })

best.values().each { a ->
  def coords = "$a.groupId:$a.artifactId"
  def file = fetch("$coords:pom:$a.version")
  if (!file.text.contains('<packaging>aar<')) file = fetch("$coords:$a.version")
  else {
    def zip = new java.util.zip.ZipFile(fetch("$coords:aar:$a.version"))
    def read = { zip.getInputStream(zip.getEntry(it)) }
    file = new File(target, "${a.artifactId}.jar")
    file.bytes = read('classes.jar').bytes
    def types = [:].withDefault { '' }
    if (zip.getEntry('R.txt')) read('R.txt').eachLine { line ->
      def (kind, type, name, value) = line.split(' ', 4)
      if (kind == 'int[]') value = "new int[] $value"
      else if (type != 'styleable') value = ids.computeIfAbsent(type + '/' + name) { 0x7f000001 + ids.size() }
      types[type] += "public static $kind $name = $value;\n"
    }
    def pkg = (read('AndroidManifest.xml').text =~ /package="([\w.]+)"/)[0][1]
    def r = new File(target, "r/${pkg.replace('.', '/')}/R.java")
    r.parentFile.mkdirs()
    r.text = "package $pkg;\npublic final class R {\n" + types.collect { type, fields -> "public static final class $type {\n$fields}\n" }.join() + '}\n'
  }
  project.dependencies << new org.apache.maven.model.Dependency(groupId: a.groupId, artifactId: a.artifactId, version: a.version, scope: 'system', systemPath: file.path)
}
project.addCompileSourceRoot("$target/r")
project.dependencyArtifacts = null
project.properties.composePlugin = fetch('org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:' + project.properties['kotlin.version']).path
