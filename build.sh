#!/bin/sh
# ./build.sh [maven args]          builds everything and runs all tests
# ./build.sh example STEP...       runs the example: each step is Target method 'json-args'
set -e
cd "$(dirname "$0")"
# Maven puts no AAR on a class path: install each AAR's classes.jar first (aar/pom.xml).
mvn -B -q -f aar/pom.xml install
if [ "$1" = example ]; then
  shift
  steps=$(mktemp)
  printf '%s\n' "$@" > "$steps"
  mvn -B -q test -Dtest=Example -Dexample.steps="$steps" -Dsurefire.failIfNoSpecifiedTests=false
else
  mvn -B test "$@"
fi
