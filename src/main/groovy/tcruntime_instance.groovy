/*
 * Creates, lists or re-versions Tomcat server instances from the command line, working as one
 * top-to-bottom script whose helper methods come last. It first scans the install directory for
 * "tomcat-*" folders, then parses and checks options, and resolves the install, instance and
 * Tomcat home paths, exiting early on any bad input. Listing and modify-version runs end before
 * creation. Creation builds the instance directory tree, copies base and template files into it,
 * and rewrites their lines with a list of [replacement, regex, file-regex] triples. That list is
 * serialized into the instance so a later modify-version run can restore it and reapply it.
 */
import java.math.BigInteger
import java.security.MessageDigest

sepc = File.separatorChar

// Windows is detected either from the os.name property or from the file separator, and then sepc
// holds a backslash string.
isWin = System.getProperty("os.name").toLowerCase().contains("windows") || sepc == "\\"
if (isWin) {
    sepc = "\\"
}
def scriptSuf = isWin ? "bat" : "sh"

// Defaults
def installedDir = "."
def serverDir    = "."
def absinstalledDir = null
def absServerDir = null
def catHomeDir = null
def catBaseDir = null
def absCatBaseDir = null
def targetDir = null
def templateDir = null
def templates = []
def abstemplateDir = null
def patterns = null
def javapath = null
def jrepath = null
def answer = null
def nodeName = null
def opt = null
def cli = null

// Initial scan of our distribution
def versions = "<versions: "
def tversions = []
def tcver = null
def architecture = "win32"
def ports = [0, 0, 0, 0, 0 ]
def f          = new File(installedDir)
def osInfo     = getMyOS()
def myOs       = osInfo[0]
def myVer      = osInfo[1]
def myArch     = osInfo[2]

// Default the Windows service wrapper to 64-bit on a 64-bit system architecture
if (isWin) {
	// A Groovy Matcher is true in a boolean context when the pattern is found anywhere, so an
	// os.arch such as "amd64" selects the 64-bit wrapper.
	if (myArch =~ '64') {
		architecture = "winx86_64"
	} 
}

// Drops the 7-character "tomcat-" prefix, so a directory "tomcat-A.B" adds 'A.B' to the version
// text shown in the usage help.
f.list().each { if (it =~ "tomcat-") { versions += "'"+it[7..-1]+"' " } }
versions += ">"

// parse the options
cli = new CliBuilder(usage:"tcruntime-instance -h for help")
cli.h(longOpt:'help', 'usage information')
cli.c(longOpt:'create', 'create an instance [default]')
// With optionalArg, opt.l is true when given bare and a String when given a value; the listing
// code below relies on that difference.
cli.l(longOpt:'list', args:1, optionalArg:true, 'list all known instances located in instancedir')
cli.m(longOpt:'modifyver', 'change the Tomcat version of an instance')
cli.i(longOpt:'interactive', 'query for Port numbers')
cli.s(longOpt:'server', args:1, 'name of new instance')
cli.t(longOpt:'template', args:1, 'location of instance template')
cli.d(longOpt:'tcruntimedir', args:1, 'location of installation [default: cwd]')
cli.n(longOpt:'instancedir', args:1, 'location of instance directory [default: cwd]')
// The lazy ${-> versions} form reads versions when usage is printed, so the help shows the text
// built by the later rescan.
cli.v(longOpt:'tomcatver', args:1, "Tomcat version for create/modify ${-> versions}")
cli.j(longOpt:'javahome', args:1, optionalArg:true, 'specify JAVA_HOME [default: $JAVA_HOME]')
cli.r(longOpt:'jrehome', args:1, optionalArg:true, 'specify JRE_HOME [default: $JRE_HOME]')
cli.p(longOpt:'ports', args:1 ,'specify ports: shutdown:http:ajp:jmx:https [0 means default]')
cli.f(longOpt:'force', 'force creation of instance, even if it already exists')

if (isWin) {
    cli.a(longOpt:'architecture',args:1,"windows service wrapper architecture (win32/winx86_64) [default: ${-> architecture}]")
}
// parse returns null on an unknown or malformed option, and the script then exits quietly.
opt = cli.parse(args)
if (!opt) {
    System.exit(0)
}
// Any leftover positional argument is refused.
if (opt.arguments().size()) {
    println "Invalid option"
    cli.usage()
    System.exit(0)
}

if (opt.h) {
    cli.usage()
    System.exit(0)
}

if (! checkHaveReq(opt)) {
    cli.usage()
    System.exit(0)
}

// prevent bad server name
if (opt.s =~ '[^-a-zA-Z0-9_.]' || opt.s =~ '^-') {
    println "Error: Server name \"${opt.s}\" contains invalid characters."
    println "Only 'a-zA-Z0-9' and '-' and '_' and '.' are allowed and the"
    println "name must not start with a '-'"
    System.exit(1)
}

// prevent create and change
if (opt.c && opt.m) {
    println "--create and --modifyver are mutually exclusive"
    System.exit(1)
}

// verify only two alternatives for architecture
if (opt.a) {
    if (opt.a == 'winx86_64' || opt.a == 'win32') {
        architecture = opt.a
    } else {
        println "${opt.a} not a valid architecture"
        System.exit(1)
    }
}

// test to see if port option looks sane
if (opt.p) {
    try {
        // Any part that is not an integer throws, and the list is emptied so that the size check
        // below fails. For example "8005:8080:8009:6969" gives four ports, and ports[4] then reads
        // as null, so no https pattern is added.
        ports = opt.p.split(':').collect { it.toInteger() }
    } catch (Exception e) {
        ports = []
    }
    if (ports.size() != 5 && ports.size() !=4) {
        println """--ports value error: Should be at most 5 colon-separated values [shutdown:http:ajp:jmx:https], not ${opt.p}"""
        System.exit(1)
    }
}

if (opt.j && opt.j instanceof String) {
    javapath = opt.j
    if (isWin) {
        // The replacement "\\\\" is a regex replacement that yields one backslash, so "C:/jdk"
        // becomes "C:\jdk".
        javapath = javapath.replaceAll("/", "${sepc}${sepc}")
    }
} else if (opt.j) {
    // this is true if no argument value was specified
    javapath = System.getenv("JAVA_HOME")
}
// The chosen JAVA_HOME is accepted only if bin/java (or bin\java.exe on Windows) exists under it.
if (javapath) {
    if (isWin) {
        f = new File(javapath+"\\bin\\java.exe")
    } else {
        f = new File(javapath+"/bin/java")
    }
    if (! f.exists() ) {
        println "Cannot find 'java' in JAVA_HOME: '${javapath}'"
        System.exit(1)
    }
}

if (opt.r && opt.r instanceof String) {
    jrepath = opt.r
    if (isWin) {
        jrepath = jrepath.replaceAll("/", "${sepc}${sepc}")
    }
} else if (opt.r) {
    // this is true if no argument value was specified
    jrepath = System.getenv("JRE_HOME")
}
if (jrepath) {
    if (isWin) {
        f = new File(jrepath+"\\bin\\java.exe")
    } else {
        f = new File(jrepath+"/bin/java")
    }
    if (! f.exists() ) {
        println "Cannot find 'java' in JRE_HOME: '${jrepath}'"
        System.exit(1)
    }
}

if (opt.d) {
    installedDir = opt.d
}
if (opt.n) {
    serverDir = opt.n
}

// Both directories are canonicalized before being checked for existence.
absServerDir = new File(serverDir).getCanonicalPath() 
f = new File(serverDir)

// prevent problems if serverDir not valid
if (! f.isDirectory()) {
    println "The selected server instance directory '${serverDir}' is not valid."
    System.exit(1)
}

// prevent problems if installedDir not valid
absinstalledDir = new File(installedDir).getCanonicalPath() 
f = new File(installedDir)
if (! f.isDirectory()) {
    println "The selected tc Server directory '${installedDir}' is not valid."
    System.exit(1)
}


// this scan is redundant, but whatever ...
versions = "<versions: "
// Scans again because -d may have changed installedDir since the first scan; tversions collects
// the bare version names.
f.list().each {
    if (it =~ "tomcat-") {
        tversions << it[7..-1]
        versions += "'"+it[7..-1]+"' "
    }
}
versions += ">"

if (opt.v) {
    tcver = opt.v
} else {
    if (tversions.size()) {
        // With no -v, the last name in string sort order is chosen.
        tcver = tversions.sort()[-1]
    } else if (!opt.l) {
        println "No Tomcat version specified and none could be found."
        System.exit(1)
    }
}

// The relative base and home paths are used for copying and patching; absCatBaseDir feeds the
// node-name hash.
catBaseDir = serverDir + "/" + opt.s
catHomeDir = installedDir + "/tomcat-" + tcver
absCatBaseDir = absServerDir + "/" + opt.s

// verify we do not destroy an existing directory w/o force
if (new File(catBaseDir).isDirectory() && !opt.f && !opt.m) {
    println "The instance directory ${opt.s} already exists."
    println "We will not replace an existing instance without the --force option"
    System.exit(1)
}

// verify directory exists
if (! new File(catBaseDir).isDirectory() && opt.m) {
    println "The instance location ${catBaseDir} does not exist."
    println "We cannot modify a non-existent instance."
    System.exit(1)
}

// prevent problems if tomcat version does not exist in installedDir; listing needs none
if (!opt.l && ! new File(catHomeDir).isDirectory()) {
    println "${tcver} not valid for selected directory '${installedDir}'."
    println "Valid options are: ${-> versions}"
    System.exit(1)
}

// handle variety of template filespecs either singly or in a file
if (opt.t) {
    templateDir = opt.t
    // if the specified templatedir does not have a colon in 2nd position or does not start with a slash?
    if (!templateDir.startsWith(':', 1) && templateDir[0] != '/' && templateDir[0] != '\\') {
        templateDir = installedDir + "/templates/" + templateDir
    }
    abstemplateDir = new File(templateDir).getCanonicalPath() 
    f = new File(templateDir)
    // if the templateDir itself is a file, it lists the templates line by line
    if (f.isFile()) {
        // Each line of a list file is resolved the same way and copied in order, so later
        // templates overwrite files from earlier ones; blank lines are skipped.
        def lines = f.readLines().findAll { it }
        lines.each {
            def t=it
            if (!t.startsWith(':', 1) && t[0] != '/' && t[0] != '\\') {
                t = installedDir + "/templates/" + t
            }
            templates << t
        }
    } else {
        if (! f.isDirectory()) {
            println "The selected instance template '${templateDir}' is not valid."
            System.exit(1)
        } else {
            templates << templateDir
        }
    }
}

// Handle listing ...
if (opt.l) {
    def iDirs = []
    // accept comma separated list of directories to search as argument to -l on command line
    if (opt.l instanceof String) {
        // Directories are searched in this order: the -l list, then the instance directory, then
        // each comma-separated entry of TCINSTANCEDIRS.
        iDirs = opt.l.toString().split(",").collect { it.toString() }
    }
    iDirs << serverDir
    // string array of directories to look at from TCINSTANCEDIRS environment variable
    def eiDirs = System.getenv("TCINSTANCEDIRS")?.toString()?.split(',')?.collect { it?.toString() }
    eiDirs?.each { iDirs << it }

    def cmd = isWin ? "cmd /c " : "/bin/sh "
    iDirs.each { siDir ->
        println "Listing instances in ${siDir}:"
        if (! new File(siDir).isDirectory()) return
        new File(siDir).eachDir() { dir->
            def ctl = dir.getPath() + "${sepc}bin${sepc}tcruntime-ctl." + scriptSuf
            if(new File(ctl).exists()) {
                println " Instance: ${dir.getName()}"
                def run = new RunMe()
                // Runs the instance's control script with "status" through the shell and prints
                // each non-empty output line indented.
                run.run(cmd+ctl+" status", false)
                run.sout.toString().eachLine {
                    it ? println("   $it") : null
                }
                println ""
            }
        }
    }
    println "Done."
    System.exit(0)
}

// This is the patterns record that we always build, save, then retrieve
// after we bootstrap. This allows modifyver to fix one line in a script.
patterns = bootstrapPatterns(catBaseDir)
// Replace the INSTALL_BASE= path in the .bat, .sh, wrapper.conf and catalina.properties files.
filepats = ['\\.bat$', '\\.sh$', 'wrapper\\.conf$', 'catalina\\.properties$' ]
// Each triple is [replacement text, regex to find, file-name regexes]; these placeholder lines
// point the instance scripts at the install base.
patterns << [ 'INSTALL_BASE='+absinstalledDir, 'INSTALL_BASE=placeholder', filepats ]
patterns << [ 'set INSTALL_BASE='+absinstalledDir, 'set INSTALL_BASE=placeholder', filepats ]

// Modify-version writes tomcat.version, patches wrapper.conf and refreshes the control scripts
// with the restored patterns, then exits without rewriting the pattern store.
if (opt.m) {
    println "Modifying existing instance \"${opt.s}\" to tomcat-${tcver} ..."
    createTcVer(isWin, tcver, catBaseDir)
    updateWrapperConf(isWin, catBaseDir)
    updateControlScripts(catHomeDir, catBaseDir, isWin, patterns)

    println "Done."
    System.exit(0)
}

// Create the patterns array. These strings are used to substitute out
// lines in the instance being created.
patterns << [ 'server_name='     + opt.s, '^server_name=default',     filepats ]
patterns << [ 'set server_name=' + opt.s, '^set server_name=default', filepats ]
patterns << [ 'server.name='     + opt.s, '^server\\.name=default',      filepats ]

if (javapath) {
    patterns << [ "set.JAVA_HOME=${javapath}",
        '^#* *set\\.JAVA_HOME=.*',    filepats ]
    patterns << [ "wrapper.java.command=${javapath}\\bin\\java.exe",
        '^ *wrapper.java.command=.*',    filepats ]
    patterns << [ "set JAVA_HOME=${javapath}",
        '^rem *set JAVA_HOME=.*',     filepats ]
    patterns << [ "JAVA_HOME=${javapath}", '^#* *JAVA_HOME=.*',  filepats ]
}

if (jrepath) {
    patterns << [ "set.JRE_HOME=${jrepath}",
        '^#* *set\\.JRE_HOME=.*',    filepats ]
    patterns << [ "wrapper.java.command=${jrepath}\\bin\\java.exe",
        '^ *wrapper.java.command=.*',    filepats ]
    patterns << [ "set JRE_HOME=${jrepath}",
        '^rem *set JRE_HOME=.*',     filepats ]
    patterns << [ "JRE_HOME=${jrepath}",  '^#* *JRE_HOME=.*',  filepats ]
}

// A port value of 0 adds no pattern, so catalina.properties keeps its copied value.
if (ports[0]) {
    patterns << [ 'shutdown.port='+ports[0], 'shutdown\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
}
if (ports[1]) {
    patterns << [ 'http.port='+ports[1], 'http\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
}
if (ports[2]) {
    patterns << [ 'ajp.port='+ports[2], 'ajp\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
}
if (ports[3]) {
    patterns << [ 'jmx.port='+ports[3], 'jmx\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
}
if (ports[4]) {
    patterns << [ 'https.port='+ports[4], 'https\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
}
if (opt.i) {
    println "Configuring for version ${tcver} ..."

    // promptNum returns the bracketed default for empty or non-numeric input. These triples come
    // after any -p triples, so for the same port the interactive value is applied last and wins.
    answer = promptNum("Port for instance shutdown [-1]? ", -1)
    if (answer > 0 || answer == -1) {
        patterns << [ 'shutdown.port='+answer, 'shutdown\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
    }
    answer = promptNum("Port for HTTP connector  [8080]? ", 8080)
    if (answer > 0) {
        patterns << [ 'http.port='+answer, 'http\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
    }
    answer = promptNum("Port for ajp13, jk->tcServer      [8009]? ", 8009)
    if (answer > 0) {
        patterns << [ 'ajp.port='+answer, 'ajp\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
    }
    answer = promptNum("Port for JMX socket listener      [6969]? ", 6969)
    if (answer > 0) {
        patterns << [ 'jmx.port='+answer, 'jmx\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
    }
    answer = promptNum("Port for HTTPS connector [8443]? ", 8443)
    if (answer > 0) {
        patterns << [ 'https.port='+answer, 'https\\.port=[-]?\\d+', [ 'catalina\\.properties$' ] ]
    }

    if (isWin) {
        // An empty answer keeps the current architecture; any other answer must be one of the two
        // wrapper names.
        answer = prompt( "Service wrapper architecture (win32/winx86_64)    [${architecture}]? " )
        answer = answer.trim()
        if (answer.length() != 0){
            architecture = answer
        }
        if (architecture != 'winx86_64' && architecture != 'win32') {
            println "${architecture} not a valid architecture"
            System.exit(1)
        }

    }
}

// The node name is the server name plus the last five hex digits of an MD5 of "<absolute instance
// path>:<local IP>".
nodeName = getNodeName(opt.s, absCatBaseDir)
patterns << [ 'wrapper.ntservice.name=%wrapper.ntservice.id%',    '^\\s*wrapper.ntservice.name=.*$',
        [ 'wrapper\\.conf$' ] ]
patterns << [ 'wrapper.ntservice.displayname=SpringSource tc Runtime - %wrapper.ntservice.id%', '^\\s*wrapper.ntservice.displayname=.*$',
        [ 'wrapper\\.conf$' ] ]
patterns << [ 'tcserver.node='+nodeName,                          '^\\s*tcserver.node=.*$',
        [ 'catalina\\.properties$' ] ]

println "Creating instance \"${opt.s}\" := tomcat-${tcver} ..."
println " Platform: ${myOs} (${myVer}) / ${myArch}"

println " Creating \"${opt.s}\" instance layout in \"${serverDir}\" ..."
// mkdir creates one level at a time, so the base is made first and /webapps is listed before
// /webapps/ROOT.
def subdirs = [ "/bin", "/conf", "/lib", "/logs", "/temp", "/webapps", "/webapps/ROOT", "/work" ]
try {
    myMkdir(catBaseDir)
    subdirs.each {
        targetDir = catBaseDir + it
        myMkdir(targetDir)
    }
} catch (Exception e) {
    println e
    println "Creating directory layout error"
    System.exit(2)
}
println " Done."

println " Copying instance files from ${catHomeDir} to ${catBaseDir} ..."
// Both .sh and .bat scripts are copied on every platform; each copyFiles call reports its own
// failure and the run continues.
copyFiles(catHomeDir + "/conf", catBaseDir + "/conf")
copyFiles(catHomeDir + "/webapps/ROOT", catBaseDir + "/webapps/ROOT")

copyFiles(catHomeDir + "/bin/setenv.sh", catBaseDir + "/bin/setenv.sh")
copyFiles(catHomeDir + "/bin/setenv.bat", catBaseDir + "/bin/setenv.bat")
copyFiles(catHomeDir + "/bin/tcruntime-ctl.sh", catBaseDir + "/bin/tcruntime-ctl.sh")
copyFiles(catHomeDir + "/bin/tcruntime-ctl.bat", catBaseDir + "/bin/tcruntime-ctl.bat")


println " Done."

if (templates.size() != 0) {
    // Templates are copied after the base files so that they can override them.
    templates.each {
        println " Copying template instance files from ${it} to ${catBaseDir} ..."
        copyFiles(it, catBaseDir)
    }
    println " Done."
}

// Patching runs after all copies so template files are rewritten too; only the conf and bin trees
// are touched.
xformFiles(catBaseDir + "/conf", patterns)
xformFiles(catBaseDir + "/bin", patterns)
// tomcat.version is written only when -v was given, and windows.arch only on Windows.
createMiscConfs(isWin, tcver, architecture, catBaseDir, opt.v)
// Saved so that a later --modifyver run can restore these substitutions through bootstrapPatterns.
createPatternStore(catBaseDir, patterns)
if (! isWin) {
    chmodFiles( [ "/bin/tcruntime-ctl.sh", "/bin/setenv.sh" ], catBaseDir, "+x")
}
println "Done."

// Helper methods used by the main body above.

// Generate an MD5 digest in string form for the given 'stuff'
//
def generateMD5(stuff) {
    // BigInteger with signum 1 reads the digest as positive, and toString(16) drops leading zeros,
    // so the hex string can be shorter than 32 digits.
    MessageDigest digest = MessageDigest.getInstance("MD5")
    byte[] bytes = (byte[]) stuff
    digest.update(bytes,0,stuff.size()) 
    md5sum = digest.digest()
    return new BigInteger(1,md5sum).toString(16)
}

// Generate a tc Runtime nodeName. Criteria are that it be unique on the system
// and stable.
//
def getNodeName(serverName, catBase) {
    // Hashing the absolute instance path with the host address makes the suffix differ between
    // instances with the same server name.
    def myNode   = catBase + ":" + java.net.InetAddress.localHost.hostAddress
    def md5 = generateMD5(myNode)
    return serverName + "-" + md5[-5 .. -1]
}

def getMyOS() {
        def os       = System.getProperty("os.name")
        def vers     = System.getProperty("os.version")
        def arch     = System.getProperty("os.arch")
        return [os, vers, arch]
}

// One reader on System.in serves every prompt, so answers read ahead are not lost.
@groovy.transform.Field def stdin = new BufferedReader(new InputStreamReader(System.in))

def readStdin() {
    def ret = null
    // End of input or a blank line yields the empty string.
    ret = stdin.readLine()?.trim()
    if (! ret) {
        ret = ''
    }
    ret
}

// print msg for a console prompt and accept a response from stdin 
def prompt(msg) {
    print msg
    readStdin()
}

// print msg for a console prompt and accept a numeric response from stdin
// supply mdef if response is not numeric
def promptNum(msg, mdef=0) {
    def answer = null
    answer = prompt(msg)
    try {
        // Empty or non-numeric text throws here, so mdef is returned instead.
        answer = answer.toInteger()
    } catch (Exception e) { 
        answer = mdef
    }
    answer
}

def checkHaveReq(opt) {
    def haveReq = true
    // The server name is required for everything except listing.
    if (!opt.s && !opt.l) {
        println "error: Missing required option: s"
        haveReq = false

    }
    haveReq
}

def chmodFiles(chmods, location, mode) {
    def cmd = null
    def cfile = null
    def run = null
    try {        
        // Each entry is appended to location and run as "chmod <mode> <path>". An exception stops
        // the remaining entries and is only printed.
        chmods.each {
            cfile = location + it
            cmd = "chmod ${mode} ${cfile}"
            run = new RunMe()
            run.run(cmd, true)
            println " Setting permissions: " + cfile + " (${mode})"
        }
    } catch (Exception e) {
        println e
        println "Error setting permissions"
    }
}
// Dump out the tomcat.version file into the instance
def createTcVer(isWin, tcver, location) {
    // Writes just the version string plus a platform line ending, replacing any earlier content.
    def fName    = location + "/conf/tomcat.version"
    def eol      = isWin ? "\r\n" : "\n"

    try {
        def sFile = new FileOutputStream(fName)
        sFile << "${tcver}${eol}"
        sFile.close()
    } catch (Exception e) {
        println """Warning: Could not create ${fName} ; Bad location?"""
    }
}    

// If we're coming in here to modifyver and the wrapper.conf does not yet
// name tomcat-juli.jar in classpath.3, append the current classpath lines.
def updateWrapperConf(isWin, location) {
    def wFile    = location + "/conf/wrapper.conf"
    def eol      = (isWin ? "\r\n" : "\n") 

    try {
        // The whole file is read first because it is rewritten in place below.
        def wFileContents = new File(wFile).readLines()
        def old = Boolean.TRUE
        wFileContents.each {
            // The presence of a classpath.3 line naming tomcat-juli.jar marks the file as current,
            // and it is then left untouched.
            if (it =~ 'classpath\\.3.*tomcat-juli\\.jar') { 
                old = false
            }
        }
        if (! old) {
            return 
        }
        println "  ... patching old wrapper.conf (please verify) ..."
        concat = ["# ***** Below added by -modifyver on ${new Date()} *****", 
                "wrapper.java.classpath.2=%CATALINA_HOME%\\bin\\bootstrap.jar",
                "wrapper.java.classpath.3=%CATALINA_BASE%\\bin\\tomcat-juli.jar",
                "wrapper.java.classpath.4=%CATALINA_HOME%\\bin\\tomcat-juli.jar",
                "wrapper.java.classpath.1=%CATALINA_HOME%\\bin\\%ARCH%\\wrapper.jar",
                "wrapper.java.classpath.5=%CATALINA_HOME%\\bin\\%ARCH%\\threaddumpwrapper.jar"]

        // Rewrites every original line with this platform's line ending, then appends the block
        // above.
        wFile = new FileOutputStream(wFile)
        wFileContents.each {
            wFile << "${it}${eol}"
        }
        concat.each {
            wFile << "${it}${eol}"
        }
        wFile.close()

    } catch (Exception e) {
        println "Warning: Could not find/read/write wrapper.conf ; Bad location?"
    }
}    

// If we're coming in here to modifyver, refresh the control scripts of the
// existing instance: if the new Tomcat home has tcruntime-ctl.* and the instance
// has tcserver-ctl.*, copy tcruntime-ctl.* in and also over tcserver-ctl.*.
// Otherwise, if the instance has tcruntime-ctl.*, do the same thing reversed.
def updateControlScripts(catHomeDir, catBaseDir, isWin, patterns) {

    // The presence of tcruntime-ctl.sh in the chosen Tomcat home decides which script name is the
    // source.
    def runtimeControlScript = new File(catHomeDir + "/bin/tcruntime-ctl.sh")
    
    if ( runtimeControlScript.exists() ) {
        
        def existingTcServerControlScript = new File(catBaseDir+"/bin/tcserver-ctl.sh")
    
        if ( existingTcServerControlScript.exists() ) {
            // The instance copies are made first and then duplicated under the other name, so both
            // names hold the same content before patterning.
            copyFiles(catHomeDir + "/bin/tcruntime-ctl.sh", catBaseDir+"/bin/tcruntime-ctl.sh")            
            copyFiles(catHomeDir + "/bin/tcruntime-ctl.bat", catBaseDir+"/bin/tcruntime-ctl.bat")
            copyFiles(catBaseDir+"/bin/tcruntime-ctl.sh", catBaseDir+"/bin/tcserver-ctl.sh")            
            copyFiles(catBaseDir+"/bin/tcruntime-ctl.bat", catBaseDir+"/bin/tcserver-ctl.bat")
            // Reapplies the restored patterns so the fresh scripts get the instance's settings
            // back.
            xformFiles(catBaseDir + "/bin", patterns)
            
            if (! isWin) {
                chmodFiles( [ "/bin/tcruntime-ctl.sh", "/bin/setenv.sh", "/bin/tcserver-ctl.sh"  ], catBaseDir, "+x")
            }
        } 
    } else {
        // ok, if we reach here, then  catHomeDir + "/bin/tcruntime-ctl.sh" does not exists
        def existingTcRuntimeControlScript = new File(catBaseDir+"/bin/tcruntime-ctl.sh")
    
        if ( existingTcRuntimeControlScript.exists() ) {
            copyFiles(catHomeDir + "/bin/tcserver-ctl.sh", catBaseDir+"/bin/tcserver-ctl.sh")            
            copyFiles(catHomeDir + "/bin/tcserver-ctl.bat", catBaseDir+"/bin/tcserver-ctl.bat")
            copyFiles(catBaseDir+"/bin/tcserver-ctl.sh", catBaseDir+"/bin/tcruntime-ctl.sh")            
            copyFiles(catBaseDir+"/bin/tcserver-ctl.bat", catBaseDir+"/bin/tcruntime-ctl.bat")
        
            if (! isWin) {
                chmodFiles( [ "/bin/tcruntime-ctl.sh", "/bin/setenv.sh", "/bin/tcserver-ctl.sh"  ], catBaseDir, "+x")
            }        
            xformFiles(catBaseDir + "/bin", patterns)
        }    
    }
 
}    

def createWinArch(isWin, architecture, location) {
    def fName = location + "/conf/windows.arch"
    try { 
        if (isWin) {
            // The file is only written on Windows, with a CRLF ending.
            def sFile = new FileOutputStream(fName)
            sFile << "${architecture}\r\n"
            sFile.close()
        }
    } catch (Exception e) {
        println "Warning: Could not create ${fName} ; Bad location?"
    }
    
}    

// Dump out the miscellaneous config files into the instance
def createMiscConfs(isWin, tcver, architecture, location, doversion) {
    if (doversion) {
        createTcVer(isWin, tcver, location)
    }
    createWinArch(isWin, architecture, location)
}

// Save the patterns array, which the bootstrap restores.
// When modifying the ver, certain patterns can be replaced.
def createPatternStore(location, patterns) {
    def fName = location + "/conf/patterns.store"
    try {
        def sFile = new File(fName)
        // Writes the list with Java object serialization, which bootstrapPatterns reads back.
        sFile.withObjectOutputStream {
            it.writeObject(patterns)
        }
    } catch (Exception e) {
        println "Warning: Could not create ${fName} ; Bad location?"
    }
}    

// Retrieve the prior patterns array for an instance.
def bootstrapPatterns(location) {
    def fName = location + "/conf/patterns.store"
    def oldpats = [] 
    try {
        def sFile = new File(fName)
        // Any failure, such as a missing store on first creation, leaves the empty list.
        sFile.withObjectInputStream {
          oldpats  = it.readObject()
        }
    } catch (Exception e) {
        // suppress
    }
    oldpats

}   

// make a directory - this uses the script-wide tf
def myMkdir(dir) {
    println "  mkdir: ${dir}"
    tf = new File(dir)
    // Only missing directories are created; the result of mkdir is not checked.
    if (! tf.exists()) {
        tf.mkdir()
    }
}

// Copy a file or a directory tree from src to dest.
def copyFiles(src, dest) {
    def srcF = null
    def destF = null
    try {
        srcF = new File(src)
        destF = new File(dest)
        // Directories are copied recursively, and a missing target directory is created one level
        // at a time.
        if (srcF.isDirectory()) {
            if (! destF.exists()) {
                destF.mkdir()
            }
            srcF.list().each {
                copyFiles(src + "/" + it, dest + "/" + it)
            }
        } else {
            // Files are copied as raw bytes; an error in one file is caught inside that recursive
            // call, so its siblings are still copied.
            destF.withOutputStream {
                outs ->
                srcF.withInputStream {
                    ins ->
                    outs << ins
                } 
            }
        }
    } catch (Exception e) {
        println "Error copying ${src} to ${dest}"
    }
}

// transform all our sources files based on the patterns array.
// The array elements are string replacements in the forms
// [ new, old, filelist ]
// where old is a pattern to be located, new is the text that
// replaces the old pattern and filelist is a set of file name
// patterns.
def xformFiles(dest, patterns) {
    def destF = null
    def subs = []

    destF = new File(dest)
    if (destF.isDirectory()) {
        destF.list().each {
            xformFiles(dest + "/" + it,patterns)
        }
    } else {
        // pull out the pairs of elements that apply to our file (dest)
        patterns.each { elem ->
            def dopat = false
            // A triple applies when any of its file regexes is found in the full path; the '$'
            // anchors keep .orig and .new files from matching.
            elem[2].each {
                if (dest =~ it) {
                    dopat = true
                }
            }
            if (dopat) {
                // Stored as [regex, replacement] in list order.
                subs << [ elem[1], elem[0] ]
            }
        }
        if (subs.size()) {
            println " Looking at ${dest}"
            def count = 0
            def newf = dest+".new"
            def origf = dest+".orig" 
            new File(newf).withWriter { nfile ->
                destF.eachLine { line ->
                    subs.each {
                        if (line =~ it[0]) {
                            def rep = it[1]
                            // The closure makes the replacement literal, so backslashes or '$' in
                            // paths are not treated as group references. Every matching sub is
                            // applied in turn to the already-rewritten line.
                            line = line.replaceAll(it[0]) { rep }
                            // Counts (line, substitution) matches, which decides below whether the
                            // file is replaced.
                            count++
                        }
                    }
                    nfile.writeLine(line)
                }
            }
            // When anything matched, the old .orig is removed, the current file becomes .orig and
            // the .new file takes its name; otherwise the .new copy is discarded.
            if (count) {
                try {
                    new File(origf).delete()
                } catch (Exception e) {}
                new File(dest).renameTo(new File(origf))
                new File(newf).renameTo(new File(dest))
                println "  Patched file: ${dest} [${count} sub" + (count > 1 ? "s]" : "]")
            } else {
                new File(newf).delete()
            }
        }
    }
}
