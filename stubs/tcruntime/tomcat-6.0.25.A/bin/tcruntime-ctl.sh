#!/bin/sh
# Stand-in for the installation's instance control script: it answers "status" and starts no Tomcat.
INSTALL_BASE=placeholder
server_name=default
CATALINA_BASE=$(cd "$(dirname "$0")/.." && pwd)
if [ "$1" != "status" ]; then
    echo "Usage: $0 status"
    exit 1
fi
echo "Instance name:   $server_name"
echo "Instance folder: $CATALINA_BASE"
if [ -f "$CATALINA_BASE/conf/tomcat.version" ]; then
    echo "Tomcat version:  $(cat "$CATALINA_BASE/conf/tomcat.version")"
fi
pid=$(cat "$CATALINA_BASE/logs/tcserver.pid" 2>/dev/null)
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    echo "Status:          RUNNING as PID=$pid"
else
    echo "Status:          NOT RUNNING"
fi
