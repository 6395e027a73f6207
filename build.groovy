// Adds the pom's AARs as Gradle would; aapt packs the apk and writes R classes (AARs' view ids, our res).
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.artifact.DefaultArtifact

def system = session.container.lookup(org.eclipse.aether.RepositorySystem)
def repoSession = new org.eclipse.aether.DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def fetch = { system.resolveArtifact(repoSession, new org.eclipse.aether.resolution.ArtifactRequest(new DefaultArtifact(it), repos, null)).artifact.file }
def target = project.build.directory
def values = new File(target, 'res/values/ids.xml')
values.parentFile.mkdirs()
new File(target, 'r').mkdirs()
def best = [:], walk
walk = { node ->
  def a = node.artifact, key = "$a.groupId:$a.artifactId"
  if (!best[key] || new ComparableVersion(a.version) > new ComparableVersion(best[key].version)) best[key] = a
  node.children.each(walk)
}
def roots = project.properties.aars.split().collect { new org.eclipse.aether.graph.Dependency(new DefaultArtifact(it), 'compile') }
system.collectDependencies(repoSession, new org.eclipse.aether.collection.CollectRequest(roots, null, repos)).root.children.each(walk)
best.keySet().removeAll(best.keySet().findAll { best["$it-android"] || best["$it-jvm"] })

def packages = [], ids = [] as Set
best.values().each { a ->
  def coords = "$a.groupId:$a.artifactId"
  def file = fetch("$coords:pom:$a.version")
  if (!file.text.contains('<packaging>aar<')) file = fetch("$coords:$a.version")
  else {
    def zip = new java.util.zip.ZipFile(fetch("$coords:aar:$a.version"))
    def read = { zip.getInputStream(zip.getEntry(it)) }
    file = new File(target, "${a.artifactId}.jar")
    file.bytes = read('classes.jar').bytes
    packages << (read('AndroidManifest.xml').text =~ /package="([\w.]+)"/)[0][1]
    if (zip.getEntry('R.txt')) read('R.txt').eachLine { if (it.startsWith('int id ')) ids << it.split(' ')[2] }
  }
  project.dependencies << new org.apache.maven.model.Dependency(groupId: a.groupId, artifactId: a.artifactId, version: a.version, scope: 'system', systemPath: file.path)
}
values.text = '<resources>' + ids.collect { "<item type=\"id\" name=\"$it\"/>" }.join() + '</resources>'
assert ('aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk '
  + "-S $target/res -F $target/app.apk -J $target/r --extra-packages ${packages.join(':')}").execute(null, project.basedir).waitFor() == 0
project.addCompileSourceRoot("$target/r")
project.dependencyArtifacts = null
project.properties.composePlugin = fetch('org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:' + project.properties['kotlin.version']).path
