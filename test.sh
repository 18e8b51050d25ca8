#!/usr/bin/env bash
# Dev helper: full build + one test class (serialised). Usage: bash test.sh TestClass[,Other]
cd "$(dirname "$0")"
exec 9>/tmp/mvn.lock; flock 9
mvn -B test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > /tmp/test-$$.out 2>&1
grep -E '^\[ERROR\] (e: )?file:|Tests run:|FAIL|BUILD' /tmp/test-$$.out | head -60
echo "full log: /tmp/test-$$.out"
