#!/usr/bin/env bash
# Stand-in for the device's launcher: starts the stand-in sshd, then runs stubs/java/stubs/AppStart
# under Robolectric, which opens the manifest's launcher activity, prints the texts on its screen and
# writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/setup.sh
bash stubs/sshd.sh start
trap 'bash stubs/sshd.sh stop' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
