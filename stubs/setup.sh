#!/usr/bin/env bash
# Stand-in for the device shell: links /system/bin/sh, which the app runs, to this machine's
# /bin/sh where it is missing. Run once before the tests or the start (root, or sudo without a
# password).
set -euo pipefail
if [ ! -x /system/bin/sh ]; then
  sudo=""
  [ "$(id -u)" = 0 ] || sudo="sudo -n"
  $sudo mkdir -p /system/bin
  $sudo ln -sf /bin/sh /system/bin/sh
fi
