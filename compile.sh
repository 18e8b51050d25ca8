#!/usr/bin/env bash
# Dev helper: compiles main code (serialised), prints Kotlin errors. Not part of the build.
cd "$(dirname "$0")"
exec 9>/tmp/mvn.lock; flock 9
mvn -B process-sources > /tmp/compile.out 2>&1
grep -E '^\[ERROR\] (e: )?file:|^e: ' /tmp/compile.out | sed 's/^\[ERROR\] //'
grep -q 'BUILD SUCCESS' /tmp/compile.out && echo COMPILE OK || echo "COMPILE FAILED ($(grep -cE '^\[ERROR\] (e: )?file:' /tmp/compile.out) errors)"
