#!/usr/bin/env bash
# Stand-in for a serial device (barcode reader, chipcode reader or weighing scale) on COM <n>.
# Opens a socat pty pair whose program side is linked at the name the agent opens for COM n on
# Linux (/dev/ttyS<n-1>; root needed), sends each line of standard input to the program ended
# with CR LF, and shows what the program writes to the device (a scale's init string).
# Usage: stubs/serial-device.sh <COM number>
set -eu
com=$1
port=/dev/ttyS$((com - 1))
device=$(mktemp -u /tmp/com$com-device.XXXXXX)
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$device" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
while [ ! -e "$device" ] || [ ! -e "$port" ]; do sleep 0.1; done
exec 3<>"$device"
cat -v <&3 &
echo "COM$com ready at $port" >&2
while IFS= read -r line; do
	printf '%s\r\n' "$line" >&3
done
