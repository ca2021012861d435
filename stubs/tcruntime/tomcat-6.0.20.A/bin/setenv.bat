rem Stand-in for the installation's setenv.bat: the Java that the instance runs on.
rem set JAVA_HOME=
rem set JRE_HOME=
