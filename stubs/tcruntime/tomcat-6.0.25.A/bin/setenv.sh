# Stand-in for the installation's setenv.sh: the Java that the instance runs on.
#JAVA_HOME=
#JRE_HOME=
