#!/bin/bash
# Runs stubs.RbsUdpStandIn, the stand-in for the RBS cash register over UDP (EcrType EcrRbsUdp),
# on 10.250.0.2:9250 in its own network namespace "ecrudp": the app binds UDP port 9250 on every
# address of its own network stack, so the stand-in cannot share it. A veth pair links this
# machine (10.250.0.1/30) to the namespace (10.250.0.2/30); nothing else is reached. Needs root
# and iproute2; compiles the test classes when they are missing. Prints the stand-in's pid; its
# output goes to $CLOUD2ECR_UDP_DIR/standin.log (default /tmp/cloud2ecr-udp).
# "bash stubs/udp-register.sh stop" ends it and deletes the namespace and the veth pair.
set -e
RUN="${CLOUD2ECR_UDP_DIR:-/tmp/cloud2ecr-udp}"
cd "$(dirname "$0")/.."
if [ "$1" = stop ]; then
  if [ -f "$RUN/standin.pid" ]; then kill "$(cat "$RUN/standin.pid")" 2>/dev/null || true; fi
  rm -f "$RUN/standin.pid"
  ip netns del ecrudp 2>/dev/null || true
  ip link del ecrudp0 2>/dev/null || true
  exit 0
fi
mkdir -p "$RUN"
if [ -f "$RUN/standin.pid" ] && kill -0 "$(cat "$RUN/standin.pid")" 2>/dev/null; then
  cat "$RUN/standin.pid"; exit 0
fi
[ -e /run/netns/ecrudp ] || ip netns add ecrudp
if ! ip link show ecrudp0 >/dev/null 2>&1; then
  ip link add ecrudp0 type veth peer name ecrudp1 netns ecrudp
  ip addr add 10.250.0.1/30 dev ecrudp0
  ip link set ecrudp0 up
  ip -n ecrudp addr add 10.250.0.2/30 dev ecrudp1
  ip -n ecrudp link set ecrudp1 up
  ip -n ecrudp link set lo up
fi
[ target/test-classes/stubs/RbsUdpStandIn.class -nt stubs/java/stubs/RbsUdpStandIn.java ] || mvn -B -q test-compile
ip netns exec ecrudp java -cp target/test-classes:target/classes stubs.RbsUdpStandIn 10.250.0.2 \
  > "$RUN/standin.log" 2>&1 &
echo $! > "$RUN/standin.pid"
echo $!
