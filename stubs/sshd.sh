#!/usr/bin/env bash
# Stand-in for the SSH server the app connects to: Debian's /usr/sbin/sshd on 127.0.0.1, run in
# the background (not as a daemon) with a host key, sshd_config, authorized_keys and pid file of
# its own in one folder. Key authentication only; sftp through internal-sftp.
#   sshd.sh start | stop | status | authorize FILE.pub
# Settings: RASSH_SSHD_PORT (default 2222), RASSH_SSHD_DIR (default target/sshd of the project).
set -euo pipefail
port=${RASSH_SSHD_PORT:-2222}
dir=${RASSH_SSHD_DIR:-$(cd "$(dirname "$0")/.." && pwd)/target/sshd}
pidfile=$dir/sshd.pid

running() {
  [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null
}

start() {
  if running; then echo "sshd already running (pid $(cat "$pidfile")) on 127.0.0.1:$port"; return 0; fi
  mkdir -p "$dir"
  dir=$(cd "$dir" && pwd)
  pidfile=$dir/sshd.pid
  [ -f "$dir/host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -C rassh-test-host -f "$dir/host_ed25519_key"
  touch "$dir/authorized_keys"
  chmod 600 "$dir/authorized_keys"
  cat > "$dir/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_ed25519_key
PidFile none
AuthorizedKeysFile $dir/authorized_keys
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
StrictModes no
UsePAM no
AllowAgentForwarding yes
Subsystem sftp internal-sftp
CONF
  # As root, sshd wants its privilege separation folder.
  if [ "$(id -u)" = 0 ]; then mkdir -p /run/sshd; chmod 755 /run/sshd; fi
  /usr/sbin/sshd -t -f "$dir/sshd_config"
  : > "$dir/sshd.log"
  setsid /usr/sbin/sshd -D -f "$dir/sshd_config" -E "$dir/sshd.log" </dev/null >/dev/null 2>&1 &
  echo $! > "$pidfile"
  for _ in $(seq 50); do
    if ! running; then echo "sshd failed to start:" >&2; cat "$dir/sshd.log" >&2; rm -f "$pidfile"; return 1; fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
      echo "sshd running (pid $(cat "$pidfile")) on 127.0.0.1:$port as user $(id -un), keys in $dir/authorized_keys"
      return 0
    fi
    sleep 0.1
  done
  echo "sshd did not listen on 127.0.0.1:$port" >&2; stop; return 1
}

stop() {
  if running; then
    pid=$(cat "$pidfile")
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "sshd stopped"
  fi
  rm -f "$pidfile"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status)
    if running; then echo "sshd running (pid $(cat "$pidfile")) on 127.0.0.1:$port"; else echo "sshd stopped"; exit 3; fi ;;
  authorize)
    [ -f "${2:-}" ] || { echo "usage: $0 authorize FILE.pub" >&2; exit 2; }
    mkdir -p "$dir"
    touch "$dir/authorized_keys"; chmod 600 "$dir/authorized_keys"
    grep -qxF "$(cat "$2")" "$dir/authorized_keys" || cat "$2" >> "$dir/authorized_keys" ;;
  *) echo "usage: $0 start|stop|status|authorize FILE.pub" >&2; exit 2 ;;
esac
