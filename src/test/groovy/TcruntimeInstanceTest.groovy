/*
 * Tests a shell script end to end by launching it as a separate process, then checking its exit
 * code, its combined output and the files it writes under an instances folder. Before each test,
 * the installation is copied into a new temporary folder, so no test sees another test's
 * instances. The start method launches the script inside that copy with extra environment
 * variables. The run method feeds stdin, reads all output and waits for the exit code, and text
 * reads a file relative to the instances folder. The last test calls the RunMe helper directly
 * instead of running the script.
 */
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Runs tcruntime-instance.sh as its own process, the way a user does, against a copy of the
 * stand-in installation in stubs/tcruntime.
 */
class TcruntimeInstanceTest {
    /**
     * The rule creates tmp.root fresh for every test and deletes it afterwards, so install and
     * inst point into a new directory each time.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder()
    File install
    File inst

    @Before void copyInstallation() {
        // cp -r copies the directory itself, so the copy lands at tmp.root/tcruntime; a non-zero
        // exit fails setup before any test runs.
        assert ['cp', '-r', 'stubs/tcruntime', tmp.root.path].execute().waitFor() == 0
        // Canonical paths resolve links in the temp location, so paths built from install and inst
        // in assertions use the resolved form.
        install = new File(tmp.root, 'tcruntime').canonicalFile
        inst = tmp.newFolder('instances').canonicalFile
    }

    Process start(List args, Map env = [:]) {
        // The script path is resolved against the test's own working directory before the child's
        // directory is changed, so it still points at the script while the child runs inside
        // install.
        def pb = new ProcessBuilder([new File('tcruntime-instance.sh').absolutePath] + args)
        // Merging stderr into stdout keeps all messages in one ordered stream; env entries are
        // added on top of the inherited environment.
        pb.directory(install).redirectErrorStream(true).environment().putAll(env)
        pb.start()
    }

    Map run(List args, Map env = [:], String input = '') {
        def p = start(args, env)
        // Closing stdin after writing gives the script end of input; with the default empty string
        // it sees EOF at once.
        p.outputStream.withStream { it << input }
        // All output is read before waitFor, so the child cannot stall on a full pipe while the
        // test waits.
        def out = p.inputStream.text
        [code: p.waitFor(), out: out]
    }

    String text(String path) { new File(inst, path).text }

    @Test void helpListsVersionsFound() {
        def r = run(['-h'])
        assert r.code == 0
        assert r.out.contains('usage: tcruntime-instance')
        assert r.out.contains("'6.0.25.A'") && r.out.contains("'6.0.20.A'")
    }

    @Test void createBuildsPatchedInstance() {
        def java = System.getProperty('java.home')
        // The five colon-separated ports map in order to shutdown, http, ajp, jmx and https, as
        // the check below shows.
        def r = run(['-s', 'demo', '-n', inst.path, '-v', '6.0.25.A', '-p', '8005:8081:8010:6970:8444',
                     '-t', 'example', '-j', java])
        assert r.code == 0 && r.out.endsWith('Done.\n')
        ['bin', 'conf', 'lib', 'logs', 'temp', 'webapps/ROOT', 'work'].each { assert new File(inst, "demo/$it").isDirectory() }
        def props = text('demo/conf/catalina.properties')
        ['shutdown.port=8005', 'http.port=8081', 'ajp.port=8010', 'jmx.port=6970', 'https.port=8444',
         'server.name=demo'].each { assert props.contains(it + '\n') }
        // The node name is the instance name, a dash and five lowercase hex digits, for example
        // demo-3fa0c.
        assert props =~ /(?m)^tcserver\.node=demo-[0-9a-f]{5}$/
        def ctl = text('demo/bin/tcruntime-ctl.sh')
        assert ctl.contains('server_name=demo\n') && ctl.contains("INSTALL_BASE=${install.path}\n")
        assert text('demo/bin/tcruntime-ctl.bat').contains('set server_name=demo')
        assert text('demo/bin/setenv.sh').contains("JAVA_HOME=${java}\n")
        // The .orig copy keeps the commented-out original line, so setenv.sh is the patched file.
        assert text('demo/bin/setenv.sh.orig').contains('#JAVA_HOME=\n')
        assert text('demo/conf/tomcat.version') == '6.0.25.A\n'
        assert text('demo/conf/example.properties').contains('example=true')
        assert text('demo/webapps/ROOT/index.html').contains('template')
        assert new File(inst, 'demo/conf/wrapper.conf.orig').exists()
        assert new File(inst, 'demo/conf/patterns.store').size() > 0
        assert new File(inst, 'demo/bin/tcruntime-ctl.sh').canExecute()

        // Without -v no tomcat.version is written, and without -p the http port stays 8080.
        assert run(['-s', 'plain', '-n', inst.path]).code == 0
        assert !new File(inst, 'plain/conf/tomcat.version').exists()
        assert text('plain/conf/catalina.properties').contains('http.port=8080\n')

        def list = tmp.newFile('list.txt')
        // Here -t gets a file path, and the file lists template names one per line; the blank line
        // must not break the run, and the template is applied without creating a folder named
        // after it.
        list.text = 'example\n\n'
        assert run(['-s', 'listed', '-n', inst.path, '-t', list.path]).code == 0
        assert text('listed/conf/example.properties').contains('example=true')
        assert !new File(inst, 'listed/example').exists()
    }

    @Test void forceIsNeededToReplaceAnInstance() {
        assert run(['-s', 'demo', '-n', inst.path]).code == 0
        def r = run(['-s', 'demo', '-n', inst.path])
        assert r.code == 1 && r.out.contains('already exists')
        assert run(['-s', 'demo', '-n', inst.path, '-f']).code == 0
    }

    @Test void interactiveAnswersSetPortsAndBadOnesKeepDefaults() {
        def p = start(['-s', 'ia', '-n', inst.path, '-i'])
        def seen = new StringBuilder()
        ['8006', '', 'abc', '7000', '9443'].each { answer ->
            while (!seen.toString().endsWith('? ')) {
                int c = p.inputStream.read()
                assert c >= 0 : seen
                seen.append((char) c)
            }
            // Clearing the buffer makes the next loop wait for a new prompt instead of matching
            // the old one.
            seen.setLength(0)
            p.outputStream.write("${answer}\n".bytes)
            p.outputStream.flush()
        }
        p.inputStream.text
        assert p.waitFor() == 0
        def props = text('ia/conf/catalina.properties')
        // Answers in order: 8006 sets shutdown, the empty answer keeps http at 8080, abc is
        // refused so ajp keeps 8009, 7000 sets jmx and 9443 sets https.
        ['shutdown.port=8006', 'http.port=8080', 'ajp.port=8009', 'jmx.port=7000', 'https.port=9443'].each {
            assert props.contains(it + '\n')
        }

        // The same prompts can be answered by piping all lines at once with no reads in between.
        assert run(['-s', 'ib', '-n', inst.path, '-i'], [:], '8007\n8081\n\n\n\n').code == 0
        assert text('ib/conf/catalina.properties').contains('http.port=8081\n')
    }

    @Test void listShowsStatusOfInstancesInAllFolders() {
        def other = tmp.newFolder('other')
        def env = tmp.newFolder('env')
        assert run(['-s', 'a', '-n', inst.path, '-v', '6.0.25.A']).code == 0
        assert run(['-s', 'b', '-n', other.path]).code == 0
        assert run(['-s', 'c', '-n', env.path]).code == 0
        // The sleep process supplies a live PID; writing it to a's pid file makes the script
        // report it as RUNNING, and finally stops it.
        def sleeper = ['sleep', '60'].execute()
        new File(inst, 'a/logs/tcserver.pid').text = "${sleeper.pid()}\n"
        try {
            // Instances are gathered from the -l folder, the -n folder and the TCINSTANCEDIRS
            // folder together.
            def r = run(['-l', other.path, '-n', inst.path], [TCINSTANCEDIRS: env.path])
            assert r.code == 0 && r.out.endsWith('Done.\n')
            assert r.out.contains(" Instance: a\n   Instance name:   a\n   Instance folder: ${inst.path}/a\n" +
                    "   Tomcat version:  6.0.25.A\n   Status:          RUNNING as PID=${sleeper.pid()}\n")
            assert r.out.contains(" Instance: b\n   Instance name:   b\n   Instance folder: ${other.path}/b\n" +
                    "   Status:          NOT RUNNING\n")
            assert r.out.contains(" Instance: c\n   Instance name:   c\n")
            // A missing -l folder and an empty -d folder do not stop the listing; a is still found
            // through -n.
            r = run(['-l', tmp.root.path + '/nope', '-n', inst.path, '-d', tmp.newFolder('empty').path])
            assert r.code == 0 && r.out.contains(" Instance: a\n")
        } finally {
            sleeper.destroy()
        }
    }

    @Test void modifyVersionRewritesVersionWrapperAndControlScripts() {
        // A four-value -p list is accepted; the http port 8090 must survive both later
        // modifications.
        assert run(['-s', 'old', '-n', inst.path, '-v', '6.0.20.A', '-p', '0:8090:0:0']).code == 0
        // the older home has only tcserver-ctl.*, the instance tcruntime-ctl.*
        def r = run(['-s', 'old', '-n', inst.path, '-m', '-v', '6.0.20.A'])
        assert r.code == 0 && r.out.contains('patching old wrapper.conf')
        assert text('old/conf/tomcat.version') == '6.0.20.A\n'
        ['tcserver-ctl.sh', 'tcruntime-ctl.sh'].each {
            assert text("old/bin/$it").contains("server_name=old\n")
            assert text("old/bin/$it").contains("INSTALL_BASE=${install.path}\n")
        }
        assert text('old/bin/tcserver-ctl.bat').contains('set server_name=old')
        // the newer home has tcruntime-ctl.*, the instance now also tcserver-ctl.*
        new File(inst, 'old/bin/tcserver-ctl.sh').text = 'stale\n'
        r = run(['-s', 'old', '-n', inst.path, '-m', '-v', '6.0.25.A'])
        assert r.code == 0 && !r.out.contains('patching old wrapper.conf')
        assert text('old/conf/tomcat.version') == '6.0.25.A\n'
        // Exactly one classpath.3 entry means a repeated modify does not add duplicate entries.
        assert text('old/conf/wrapper.conf').count('wrapper.java.classpath.3=') == 1
        // The stale tcserver-ctl.sh is replaced by an executable copy of tcruntime-ctl.sh.
        assert text('old/bin/tcserver-ctl.sh') == text('old/bin/tcruntime-ctl.sh')
        assert text('old/bin/tcserver-ctl.sh').contains("server_name=old\n")
        assert new File(inst, 'old/bin/tcserver-ctl.sh').canExecute()
        assert text('old/conf/catalina.properties').contains('http.port=8090\n')
    }

    @Test void windowsArchitectureIsWrittenAndChecked() {
        // JAVA_TOOL_OPTIONS is read by every JVM the child starts, so they report os.name as
        // Windows.
        def win = [JAVA_TOOL_OPTIONS: '-Dos.name=Windows']
        assert run(['-s', 'w', '-n', inst.path, '-a', 'winx86_64'], win).code == 0
        // The file is written with a CRLF line ending.
        assert text('w/conf/windows.arch') == 'winx86_64\r\n'
        def r = run(['-s', 'w2', '-n', inst.path, '-a', 'win64'], win)
        assert r.code == 1 && r.out.contains('win64 not a valid architecture')
        // A refused architecture leaves no partial instance folder behind.
        assert !new File(inst, 'w2').exists()
    }

    @Test void badInputIsRefused() {
        def java = tmp.newFolder('nojava').path
        // Each entry is the arguments, the expected message and the expected exit code; the last
        // two cases, a missing option and an extra argument, exit 0.
        [[['-s', 'bad/name'], 'contains invalid characters', 1],
         [['-s', 'x', '-c', '-m'], 'mutually exclusive', 1],
         [['-s', 'x', '-p', '8005:8080:8009'], '--ports value error', 1],
         [['-s', 'x', '-p', '8005:8080:x:6969'], '--ports value error', 1],
         [['-s', 'x', '-j', java], "Cannot find 'java' in JAVA_HOME", 1],
         [['-s', 'x', '-n', 'nowhere'], "instance directory 'nowhere' is not valid", 1],
         [['-s', 'x', '-d', 'nowhere'], "tc Server directory 'nowhere' is not valid", 1],
         [['-s', 'x', '-v', '9.9'], '9.9 not valid for selected directory', 1],
         [['-s', 'x', '-m'], 'cannot modify a non-existent instance', 1],
         [['-s', 'x', '-t', 'nowhere'], "instance template './templates/nowhere' is not valid", 1],
         [['-s', 'x', '-t', 'n'], "instance template './templates/n' is not valid", 1],
         [[], 'Missing required option: s', 0],
         [['-s', 'x', 'extra'], 'Invalid option', 0]].each { args, message, code ->
            def r = run(args)
            assert r.code == code && r.out.contains(message) : args
        }
        // None of the refused runs created an instance x inside the installation copy.
        assert !new File(install, 'x').exists()
    }

    @Test void runMeKeepsExitCodeOutputAndStartFailure() {
        def run = new RunMe()
        run.run(['sh', '-c', 'echo out; echo err >&2; exit 3'], false)
        // success is true although the command exited 3, so it reflects a started process, while
        // retval holds the exit code.
        assert run.success && run.retval == 3
        assert run.sout.toString() == 'out\n' && run.serr.toString() == 'err\n'
        def failed = new RunMe()
        // When the command cannot start, run returns the IOException, keeps it in exc and leaves
        // retval at -1.
        assert failed.run(['/no/such/command']) instanceof IOException
        assert !failed.success && failed.exc instanceof IOException && failed.retval == -1
    }
}
