#!/usr/bin/env bash
# Starts the app under Robolectric and plays Dart from a calls file (standard input when none).
#   bash stubs/start.sh [CALLS_FILE [SEED_JSON]]
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.melmelor.host.Start "$@"
