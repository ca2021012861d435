/**
 * Runs an external command, keeping its exit code, optional captured output and any exception
 * instead of throwing it.
 */
class RunMe {
  def success = false
  def retval = -1
  def sout = new StringBuffer()
  def serr = new StringBuffer()
  def exc = null

  RunMe () {}
  def run (cmd, verbose = true) {
    try {
      def proc = cmd.execute()
      if (verbose)
        proc.waitForProcessOutput(System.out, System.err)
      else
        proc.waitForProcessOutput(sout, serr)
      proc.waitFor()
      retval = proc.exitValue()
      // Set even when the exit code is nonzero.
      success = true
    }
    catch (Exception e) {
      exc = e
      return e
    }
  }
}
