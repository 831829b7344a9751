#!/bin/bash
# Stand-in for the discovery server's testssh.py (appliance OS, see ../run), linked under
# /opt/ibm/taddm/dist/support/bin: it logs in nowhere and sends nothing beyond loopback. The
# target must resolve; for a loopback target it reads the SSH server's greeting on port 22.
# Usage: testssh.py -u USER -p PASSWORD HOST COMMAND...
user=
while getopts u:p: o; do case $o in u) user=$OPTARG ;; p) ;; *) exit 2 ;; esac; done
shift $((OPTIND - 1))
host=${1:-}; shift
[ -n "$host" ] || { echo "usage: testssh.py -u USER -p PASSWORD HOST COMMAND" >&2; exit 2; }
addr=$(getent ahosts "$host" | awk 'NR == 1 { print $1 }')
[ -n "$addr" ] || { echo "ERROR: unknown host $host"; exit 1; }
case $addr in
127.* | ::1) ;;
*) echo "Host $host ($addr) not contacted: this stand-in only reaches loopback addresses"; exit 1 ;;
esac
greeting=$(timeout 5 bash -c 'exec 3<>"/dev/tcp/$0/22" && head -n1 <&3' "$addr" 2>/dev/null | tr -d '\r')
[ -n "$greeting" ] || { echo "ERROR: no SSH server answers on $host ($addr) port 22"; exit 1; }
echo "Connected to $host ($addr) port 22: $greeting"
echo "Login as ${user:-?} and command '$*' not attempted by the stand-in"
