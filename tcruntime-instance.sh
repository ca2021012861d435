#!/bin/sh
# Starts tcruntime-instance from this project's build, in the caller's working directory.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$DIR/target/classes:$DIR/target/lib/*" tcruntime_instance "$@"
