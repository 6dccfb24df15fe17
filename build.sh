#!/bin/sh
# ./build.sh [maven args]          builds everything and runs all tests
# ./build.sh example STEP...       runs the example: each step is Target method 'json-args'
# ./build.sh packages              only installs the Debian packages the build needs
set -e
cd "$(dirname "$0")"
missing=""
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v gcc >/dev/null || missing="$missing gcc"
command -v mvn >/dev/null || missing="$missing maven"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
[ "$1" = packages ] && exit 0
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
