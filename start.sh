#!/bin/sh
# The start: IndexActivity in Robolectric with the server stand-in (see README).
# Usage: ./start.sh [URI [MVN-ARGS...]]
#   e.g. ./start.sh 'mzw://gsvsearch?packagename=com.example.game&versioncode=3&appname=Game'
cd "$(dirname "$0")" || exit 1
uri=$1
[ $# -gt 0 ] && shift
exec mvn -q -B test -Dtest=StartIndex -Dsurefire.failIfNoSpecifiedTests=false -Dstart.uri="$uri" "$@"
