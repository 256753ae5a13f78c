// Run by gmavenplus-plugin in generate-sources, first (see pom.xml). Copies src/main/java to target/main-src,
// the compile source root, less the files held out of the build: each line of held-out.txt names a path under
// src/main/java (a folder when it ends in '/'); blank lines and '#' comments are skipped.
def src = new File(project.basedir, 'src/main/java')
def dst = new File(project.build.directory, 'main-src')
def list = new File(project.basedir, 'held-out.txt')
def held = list.exists() ? list.readLines('UTF-8')*.trim().findAll { it && !it.startsWith('#') } : []
def isHeld = { String rel -> held.any { it.endsWith('/') ? rel.startsWith(it) : rel == it } }
dst.deleteDir()
def kept = 0
src.eachFileRecurse { f ->
    if (f.directory) return
    def rel = src.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (isHeld(rel)) return
    def t = new File(dst, rel)
    t.parentFile.mkdirs()
    t.bytes = f.bytes
    kept++
}
dst.mkdirs()
log.info("sources: ${kept} files in the build, ${held.size()} entries held out (held-out.txt)")
